/*
 * A section that searches custom icons and passes drawable lookups and icon picks to the select
 * screen. search builds an IconQuery from the screen's sections, the current results and their
 * query. Results come back through onSearchResult, which stores them and shows them as tiles.
 * Showing the section turns the scrollbar on, and hiding turns it off and clears both queries.
 */
package dralalio.launcher.icon

import android.graphics.drawable.Drawable
import app.purchase.ExtraEntry
import app.purchase.ItemInfo
import app.purchase.ItemOrigin
import app.purchase.Section
import dralalio.launcher.core.AppComponent

class CustomIconSearch(
    appComponent: AppComponent,
    private val delegate: SelectCustomIconScreen
) : Section(appComponent, ItemOrigin.CUSTOM_ICON_SEARCH, emptyArray(), delegate), ItemScroller {

    /**
     * The latest typed text, shown as the title; pendingQuery is the query that produced the
     * results now shown.
     */
    private var query: String? = null
    private var pendingQuery : String? = null
    private var icons : List<CustomIconItem> = ArrayList()
    private val iconCache = appComponent.iconManager.createShaper()
    private val homeActionDispatcher = appComponent.permissionChecks.dispatcher

    override fun getCachedDrawable(id: Int): Drawable? {
        return delegate.getCachedDrawable(id)
    }

    override fun setCustomIcon(request: IconResource) {
        delegate.setCustomIcon(request)
    }

    override fun onShow() {
        super.onShow()
        homeActionDispatcher.setScrollbarShown(true)
        launcher.analytics.logFirebaseEvent("custom_icon_search")
    }

    override suspend fun loadDrawable(id: Int): Drawable? {
        return delegate.loadDrawable(id)
    }

    fun getTitleLabel(): CharSequence {
        return query.orEmpty()
    }

    fun search(s: String) {
        this.query = s
        // The query gets the last results and their query together with the new string.
        IconQuery(launcher, this, delegate.sections, icons, pendingQuery, s, iconCache)
    }

    fun onIconsChanged(first: List<ItemInfo>, middle: List<ItemInfo>, last: List<ItemInfo>) {

    }

    override fun onHide() {
        super.onHide()
        homeActionDispatcher.setScrollbarShown(false)
        query = null
        pendingQuery = null
    }

    fun onSearchResult(result: IconQuery.Result) {
        // Results that arrive after the section is unbound are dropped.
        if(!isBound()) return
        pendingQuery = result.query
        icons = result.icons
        // The list is copied into a new list typed as ExtraEntry for display.
        setHsiList(ArrayList<ExtraEntry>(icons))
    }
}
