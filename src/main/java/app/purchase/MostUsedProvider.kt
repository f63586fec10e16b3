package app.purchase

import dralalio.launcher.core.AppComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The apps of the enabled contextual profiles (TaskerProfileManager.contextualItems) as home
 * entries. They are read again when a profile is fired or removed and when a plug-in host comes or
 * goes; home then updates the entries of the apps that came and went.
 */
class MostUsedProvider(appComponent: AppComponent, homeScreen: HomeScreen) : HsiProvider(appComponent, homeScreen) {
    private var contextualItems: List<ItemInfo> = emptyList()

    init {
        onRefresh()
    }

    override fun items(): List<ItemInfo> = contextualItems

    override fun createItemHolder(item: ItemInfo): HomeInfoHsi? {
        val i = contextualItems.indexOf(item)
        return if (i < 0) null else HomeInfoHsi(getComponent(), HsiType.CONTEXTUAL, i, item)
    }

    fun onRefresh() {
        getComponent().launch {
            val loaded = withContext(Dispatchers.IO) { getComponent().theme.contextualItems() }
            val changed = contextualItems + loaded
            contextualItems = loaded
            if (changed.isNotEmpty()) screen.updateHsiCollection(changed)
        }
    }

    /** The last plug-in host is gone. */
    fun resolveComponents() = onRefresh()

    /** [profile] is being deleted: its apps leave home once the profile's rows are gone. */
    fun removeItem(profile: ContextualProfile) = onRefresh()
}
