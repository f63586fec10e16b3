package app.purchase

import common.SearchBarState
import dralalio.launcher.core.AppComponent
import ninja.sesame.lib.bridge.v1.SearchResults
import ninja.sesame.lib.bridge.v1.SuggestOnComplete

/**
 * The search screen of the workspace: the apps whose title contains the typed query (hidden
 * apps too, marked as such), then the row that searches the store for more apps.
 */
class SearchScreen(appComponent: AppComponent, homeScreen: HomeScreen) :
    Section(appComponent, ItemOrigin.SEARCH, arrayOf(9), homeScreen), SearchQuerySource {

    private var query = ""

    override fun currentQuery(): String = query

    override fun onShow() {
        super.onShow()
        SearchBarState.current.value = SearchBarState(query, true, null)
        updateQuery(query)
    }

    override fun onHide() {
        SearchBarState.current.value = null
        super.onHide()
    }

    /** Filters the apps by [input] and shows them. */
    fun updateQuery(input: String) {
        query = input
        val text = input.trim()
        val hidden = appComponent.feedManager.blacklistFeed
        val now = System.currentTimeMillis()
        val rows = ArrayList<ExtraEntry>()
        if (text.isNotEmpty()) {
            appComponent.launcherModel.allItems()
                .filter { it.getLabel().contains(text, ignoreCase = true) }
                .sortedWith(ActionItem.comparatorFor(appComponent))
                .mapTo(rows) { item ->
                    val hint = when {
                        hidden.containsItem(item) -> SearchHintKind.SE_HI_HIDDEN
                        item is AppInfoItem && now - item.getLastUpdateTime() < RECENT_MILLIS -> SearchHintKind.SE_HI_RECENTLY_INSTALLED
                        else -> SearchHintKind.SE_HI_NONE
                    }
                    SearchHintTile(appComponent, item, hint)
                }
            // Sesame's shortcuts for the query (pro, with the Sesame app connected); the results
            // given back at once are shown
            appComponent.sesame.searchShortcuts(text, object : SuggestOnComplete {
                override fun onComplete(results: SearchResults) {}
            })?.shortcuts?.mapNotNull { appComponent.sesame.getOrCreateShortcut(it) }
                ?.mapTo(rows) { SearchHintTile(appComponent, it, SearchHintKind.SE_HI_NONE) }
            rows.add(SearchMoreAppsItem(appComponent, this))
        }
        setHsiList(rows)
    }

    private companion object {
        /** Installed or updated within the last two days. */
        const val RECENT_MILLIS = 2 * 24 * 60 * 60 * 1000L
    }
}
