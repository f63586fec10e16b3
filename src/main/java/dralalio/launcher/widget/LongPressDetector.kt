/*
 * Runs a long press as a delayed check. startLongPress posts one reusable runnable after the
 * system long-press timeout, and cancelLongPress removes it and clears the flag. When the check
 * fires on a view that is still attached and focused, the listener or the view's own long click
 * handles it.
 */
package dralalio.launcher.widget

import android.view.View
import android.view.ViewConfiguration

class LongPressDetector(val view: View, val longClickListener: View.OnLongClickListener?) {
    var hasPerformedLongPress : Boolean = false
        private set
    private var pendingCheck : CheckForLongPress? = null
    private val longPressTimeout : Int = ViewConfiguration.getLongPressTimeout()

    inner class CheckForLongPress : Runnable {
        override fun run() {
            if (view.parent != null && view.hasWindowFocus() && !hasPerformedLongPress) {
                // A null listener falls back to performLongClick, and the press counts only if
                // handled.
                val handled = longClickListener?.onLongClick(view) ?: view.performLongClick()
                if (handled) {
                    view.isPressed = false
                    hasPerformedLongPress = true
                }
            }
        }
    }

    fun cancelLongPress() {
        hasPerformedLongPress = false
        val checkedPress = pendingCheck
        if (checkedPress != null) {
            view.removeCallbacks(checkedPress)
            pendingCheck = null
        }
    }

    fun startLongPress() {
        hasPerformedLongPress = false
        if (pendingCheck == null) {
            pendingCheck = CheckForLongPress()
        }
        // Reposting without a cancel queues the runnable again.
        view.postDelayed(pendingCheck, longPressTimeout.toLong())
    }
}
