/*
 * Vertical linear layout manager that turns scroll distance the list cannot consume into the
 * RubberBandLayout's overscroll, and ends that overscroll when scrolling goes idle.
 * scrollVerticallyBy records the unconsumed part in overscrollRemainder and notifies the listener.
 * Later scroll steps go only to the overscroll while it stays on that side. onScrollStateChanged
 * clears the remainder and releases the spring.
 */
package dralalio.launcher.ui

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class RubberBandLayoutManager constructor(
    context: Context, private val rubberBandLayout: RubberBandLayout
) : LinearLayoutManager(context, VERTICAL, false) {

    private var overscrollListener: OverscrollListener? = null
    private var overscrollRemainder = 0

    override fun supportsPredictiveItemAnimations(): Boolean {
        return false
    }

    fun setOverscrollListener(listener: OverscrollListener?) {
        overscrollListener = listener
    }

    override fun scrollVerticallyBy(
        dx: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State
    ): Int {
        // While overscrolled in the direction of the last remainder, the scroll goes to the overscroll
        val consumed: Int = if ((overscrollRemainder != 0) && (rubberBandLayout.overscroll != 0f) &&
            ((overscrollRemainder < 0 && rubberBandLayout.overscroll >= 0f) ||
                (overscrollRemainder > 0 && rubberBandLayout.overscroll < 0f))
        ) {
            rubberBandLayout.setOverscroll(dx)
            super.scrollVerticallyBy(0, recycler, state)
        } else {
            val consumed = super.scrollVerticallyBy(dx, recycler, state)
            // Example: dx = -40 with only -10 consumed leaves -30, so the top edge was hit, the
            // listener gets fromStart = true, and overscroll grows by the full 40.
            overscrollRemainder = dx - consumed
            if (overscrollRemainder != 0) {
                overscrollListener?.onOverscrollStart(overscrollRemainder < 0)
                rubberBandLayout.setOverscroll(dx)
            }
            consumed
        }
        return consumed
    }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        if ((state == RecyclerView.SCROLL_STATE_IDLE) && (overscrollRemainder != 0)) {
            overscrollRemainder = 0
            overscrollListener?.onOverscrollEnd()
            rubberBandLayout.release(0f)
        }
    }

    interface OverscrollListener {
        fun onOverscrollStart(fromStart: Boolean)
        fun onOverscrollEnd()
    }
}
