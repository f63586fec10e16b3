package app.purchase

import app.purchase.nJynaGnyfl4i1xtUnsnTiRov6p
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.core.SettingsSnapshot
import dralalio.launcher.widget.WidgetTile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FeedManager(
    val launcher: LauncherComponent,
    val repository: LauncherModel,
    settings: SettingsSnapshot,
) : SectionsChangeListener {

    val recentFeed: FeedData
    val pinnedFeed: FeedData
    val feeds: Array<FeedData?> = arrayOfNulls(SCREEN_COUNT)

    val appListFeed: AppListFeed
    val installedFeed: FeedData
    val favoriteFeed: FeedData
    val suggestedFeed: FeedData
    val dispatcher: SingleItemFeed

    val listeners: MutableList<FeedChangeListener> = ArrayList()

    init {
        appListFeed = AppListFeed(this, repository, launcher)
        installedFeed = FeedData(this, launcher, SCREEN_INSTALLED, 0)
        recentFeed = FeedData(this, launcher, SCREEN_RECENT, 0)
        pinnedFeed = FeedData(this, launcher, SCREEN_PINNED, 0)
        suggestedFeed = FeedData(this, launcher, SCREEN_SUGGESTED, 0)
        favoriteFeed = FeedData(this, launcher, SCREEN_FAVORITE, 0)
        dispatcher = SingleItemFeed(this, launcher, SCREEN_DISPATCHER, 0)

        recentFeed.setSubFeeds(nJynaGnyfl4i1xtUnsnTiRov6p.BOpVm7EgDCetrq(favoriteFeed, appListFeed))
        pinnedFeed.setSubFeeds(nJynaGnyfl4i1xtUnsnTiRov6p.XUwDpA9uRUzwMo6krO3P(favoriteFeed))
        favoriteFeed.setSubFeeds(nJynaGnyfl4i1xtUnsnTiRov6p.BOpVm7EgDCetrq(
            recentFeed, pinnedFeed, appListFeed
        ))
        appListFeed.setSubFeeds(nJynaGnyfl4i1xtUnsnTiRov6p.MEiwecQMk7a4tG0gV0s0uUa(installedFeed))

        dispatcher.setOnItemChangedListener(object : SingleItemFeed.OnItemChangedListener {
            override fun onItemChanged(sectionId: Int, item: ItemInfo, before: ItemInfo?) {
                // Dispatcher changes must come from the dispatcher screen, and any replaced item
                // must be a widget tile or null; otherwise this throws IllegalArgumentException.
                require(sectionId == SCREEN_DISPATCHER && (before == null || before is WidgetTile)) { "Failed requirement." }
                launcher.wallpaperManager.releaseWidget(before as WidgetTile?)
            }
        })

        // group the saved shortcuts by the screen they belong to
        val itemsList = arrayOfNulls<ArrayList<ItemInfo>>(SCREEN_COUNT)
        for (shortcut in settings.shortcuts) {
            // Shortcuts whose mode is SCREEN_COUNT or more are skipped, and so are shortcuts whose
            // item fails to load.
            if (shortcut.mode < itemsList.size) {
                repository.loadItem(shortcut.id)?.also {
                    // The first item for a screen creates that screen's list, so screens with no
                    // shortcuts stay null.
                    itemsList[shortcut.mode]?.add(it) ?: run {
                        itemsList[shortcut.mode] = ArrayList<ItemInfo>()
                        itemsList[shortcut.mode]?.add(it)
                    }
                }
            }
        }

        // Only screens already registered in feeds receive their items; a saved list for an empty
        // slot is dropped.
        for (i in feeds.indices) {
            itemsList[i]?.also {
                feeds[i]?.assignItems(it)
            }
        }

        // The dispatcher slot is never filled by setFeed in this init, so its items are restored
        // here separately.
        itemsList[SCREEN_DISPATCHER]?.also {
            dispatcher.restoreItem(nJynaGnyfl4i1xtUnsnTiRov6p.N6sYchGEV08iZbLgBbAfT5dlloU(it))
        }

        // Registered last, so change callbacks never arrive before the feeds exist and have their
        // items.
        repository.addListener(this)
    }

    fun createFeed(screenId: Int): FeedData {
        // Extension items for a standalone screen are read and created with mode 2, and the feed
        // is tagged with the same mode.
        return FeedData(
            this, launcher, screenId, 2,
            repository.createItems(
                launcher.database.preferences.getExtensionItems(screenId, 2)
            )
        )
    }

    fun onAppListChanged() {
        launcher.launch {
            // The reload and update run off the caller's thread; the change event is sent only
            // after both finish.
            val appList = withContext(Dispatchers.j5nVGCDC8guQ()) {
                repository.reloadAppList()
                repository.updateItems()
            }
            onSectionsChanged(
                emptyList(), appList, emptyList()
            )
        }
    }

    fun createFeedForItem(item: ItemInfo): FeedData? {
        val model = item.itemModel
        // Only items whose model mode is 0 or 2 get a feed; any other mode returns null.
        if (model.mode == 0
            || model.mode == 2
        ) {
            val extItems = launcher.database.preferences.getExtensionItems(model.id, 1)
            return FeedData(
                this, launcher, model.id, 1,
                repository.createItems(extItems)
            )
        }
        return null
    }

    fun onWidgetRemoved(widget: WidgetTile) {
        dispatcher.setItem(null)
    }

    fun setFeed(feed: FeedData) {
        // The feed id is used as an index into feeds, so it must be below SCREEN_COUNT (12) or
        // this throws.
        feeds[feed.id] = feed
    }

    fun addListener(listener: FeedChangeListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: FeedChangeListener) {
        listeners.remove(listener)
    }

    override fun onSectionsChanged(added: List<ItemInfo>, changed: List<ItemInfo>, removed: List<ItemInfo>) {
        // Items are removed from every feed before listeners are told, so listeners never see a
        // removed item.
        if (removed.isNotEmpty()) {
            // drop the removed items from every feed
            for (feed in feeds) {
                feed?.removeItems(removed)
            }

            dispatcher.clearRemovedItems(removed)
            dispatcher.notifyItemsRemoved(removed)
        }

        // Listeners are called even when nothing was removed.
        listeners.forEach { it.onSectionsChanged(added, changed, removed) }
    }

    companion object {
        private const val SCREEN_COUNT = 12

        private const val SCREEN_INSTALLED = 6
        private const val SCREEN_RECENT = 1
        private const val SCREEN_PINNED = 4
        private const val SCREEN_SUGGESTED = 8
        private const val SCREEN_FAVORITE = 7
        private const val SCREEN_DISPATCHER = 5
    }
}
