package dralalio.launcher.icon

import android.graphics.drawable.Drawable
import app.purchase.IconCache
import app.purchase.ItemInfo
import app.purchase.ItemOrigin
import app.purchase.LabelInfo
import app.purchase.Section
import dralalio.launcher.core.AppComponent

class CustomIconSearch(
    n: AppComponent,
    private val delegate: SelectCustomIconScreen
) : Section(n, ItemOrigin.CUSTOM_ICON_SEARCH, emptyArray(), delegate), ItemScroller {

    private var query: String? = null
    private var pendingQuery : String? = null
    private var icons : List<CustomIconItem> = ArrayList()
    private val iconCache = IconCache(n)
    private val loadingState = n.visibleLiveData.flag

    override fun getCachedDrawable(id: Int): Drawable? {
        return delegate.getCachedDrawable(id)
    }

    override fun setCustomIcon(request: IconResource) {
        delegate.setCustomIcon(request)
    }

    override fun onShown() {
        super.onShown()
        // The flag stays set only while this section is shown.
        loadingState.setFlag(true)
        launcher.analytics.logEvent("custom_icon_search")
    }

    override suspend fun loadDrawable(id: Int): Drawable? {
        return delegate.loadDrawable(id)
    }

    override fun getTitleLabel(): LabelInfo {
        return LabelInfo(query.orEmpty(), true)
    }

    fun search(s: String) {
        this.query = s
        // The previous pending query and current icons are passed so the query can reuse or
        // compare earlier results.
        IconQuery(launcher, this, delegate.sections, icons, pendingQuery, s, iconCache)
    }

    override fun onIconsChanged(first: List<ItemInfo>, middle: List<ItemInfo>, last: List<ItemInfo>) {

    }

    /**
     * Clearing both queries makes the next search start without reference to an earlier one.
     */
    override fun onHidden() {
        super.onHidden()
        loadingState.setFlag(false)
        query = null
        pendingQuery = null
    }

    fun onSearchResult(result: IconQuery.Result) {
        // Results that arrive after the user left this section are dropped.
        if(host.getActiveSection() != this) return
        pendingQuery = result.query
        icons = result.icons
        // A copy is handed over so later reassignment of icons does not alter the displayed list.
        setItems(ArrayList(icons))
        host.updateSection(sectionIndex(), false)
    }
}
