package common

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.core.AppComponent
import dralalio.launcher.scrollbar.FastScroller
import dralalio.launcher.scrollbar.ScrollbarHandle
import dralalio.launcher.scrollbar.ScrollbarView
import dralalio.launcher.ui.ToolbarSearchController

/**
 * Joins the home list, the scrollbar strip and its handle: builds the FastScroller, hands it the
 * strip's touch, draw and size events and the layout metrics, and pauses the list's item
 * animations while the scrollbar moves the list.
 */
class ScrollbarBinder(
    private val appComponent: AppComponent,
    private val recyclerView: RecyclerView,
    private val view: ScrollbarView,
    private val handle: ScrollbarHandle,
    private val toolbarSearch: ToolbarSearchController
) : ScrollCallback {

    private val itemAnimator = recyclerView.itemAnimator

    val fastScroller = FastScroller(appComponent, view, handle, recyclerView, this)

    init {
        view.scroller = fastScroller
        appComponent.layoutMetrics.attach(fastScroller, true)
    }

    override fun setAnimating(animating: Boolean) {
        recyclerView.itemAnimator = if (animating) itemAnimator else null
    }

    /** Home's scrollbar strip shows or hides as a whole. */
    fun setHomeScrollbarEnabled(enabled: Boolean) {
        view.visibility = if (enabled) View.VISIBLE else View.INVISIBLE
        if (!enabled) fastScroller.stopDragging(false)
    }

    /** The system bar insets changed: the scrollbar track is laid out again. */
    fun setInsets(top: Int, bottom: Int) {
        fastScroller.onLayoutChanged(appComponent.layoutMetrics)
    }

    fun destroy() {
        appComponent.layoutMetrics.detach(fastScroller)
        view.scroller = null
    }
}
