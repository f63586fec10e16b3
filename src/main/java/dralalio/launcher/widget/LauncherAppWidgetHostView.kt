package dralalio.launcher.widget

import android.appwidget.AppWidgetHostView
import android.view.MotionEvent
import android.view.View
import dralalio.launcher.core.AppComponent

/**
 * Hosts one app widget in a widget tile; a long press on the widget opens the tile's options.
 */
open class LauncherAppWidgetHostView(protected val launcher: AppComponent) : AppWidgetHostView(launcher.context) {

    private val longPress = LongPressDetector(this, View.OnLongClickListener {
        (parent as? View)?.performLongClick() ?: false
    })

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> longPress.startLongPress()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> longPress.cancelLongPress()
        }
        // Once the long press has fired, the rest of the gesture is kept from the widget.
        return longPress.hasPerformedLongPress
    }

    /** Drops the widget's content for the default view, after a failed update. */
    fun reset() {
        updateAppWidget(null)
    }
}

/**
 * Stands in for a widget while the host isn't listening; asks for the real view once it is.
 */
class PlaceholderWidgetView(launcher: AppComponent) : LauncherAppWidgetHostView(launcher) {
    fun onListeningStarted() {
        launcher.widgetManager.onListeningStarted(appWidgetId)
    }
}
