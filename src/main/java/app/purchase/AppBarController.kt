package app.purchase

import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.core.AppComponent
import dralalio.launcher.ui.HomeActivity

/**
 * The home's list and bar: scrolling, the search screen and the title.
 */
class AppBarController(private val appComponent: AppComponent, private val activity: HomeActivity) {

    fun scrollToTop() {
        activity.recyclerView.smoothScrollToPosition(0)
    }

    fun scrollTo(scroller: RecyclerView.SmoothScroller) {
        activity.recyclerView.layoutManager?.startSmoothScroll(scroller)
    }

    fun stopScroll() {
        activity.recyclerView.stopScroll()
    }

    /** Shows the search screen, or goes back home from it. */
    fun setSearchVisible(visible: Boolean) {
        if (visible) appComponent.settings.showSearch() else appComponent.settings.forceScreenChange()
    }

    fun setTitle(title: CharSequence) {
        activity.title = title
    }
}
