package app.purchase

import dralalio.launcher.core.AppComponent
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

    val mediaFeed: FeedData
    val pinnedFeed: FeedData
    val feeds: Array<FeedData?> = arrayOfNulls(SCREEN_COUNT)

    val appListFeed: AppListFeed
    val mostUsedFeed: FeedData
    val mostUsedBlacklistFeed: FeedData
    val suggestedFeed: FeedData
    val blacklistFeed: FeedData
    val widgetFeed: SingleItemFeed

    val listeners: MutableList<FeedChangeListener> = ArrayList()

    init {
        appListFeed = AppListFeed(this, repository, launcher)
        mostUsedFeed = FeedData(this, launcher, SCREEN_MOST_USED, 0)
        mediaFeed = FeedData(this, launcher, SCREEN_MEDIA, 0)
        pinnedFeed = FeedData(this, launcher, SCREEN_PINNED, 0)
        suggestedFeed = FeedData(this, launcher, SCREEN_SUGGESTED, 0)
        mostUsedBlacklistFeed = FeedData(this, launcher, SCREEN_MOST_USED_BLACKLIST, 0)
        blacklistFeed = FeedData(this, launcher, SCREEN_HIDDEN, 0)
        widgetFeed = SingleItemFeed(this, launcher, SCREEN_WIDGET, 0)

        mediaFeed.setSubFeeds(listOf(mostUsedBlacklistFeed, appListFeed))
        pinnedFeed.setSubFeeds(listOf(mostUsedBlacklistFeed))
        mostUsedBlacklistFeed.setSubFeeds(listOf(
            mediaFeed, pinnedFeed, appListFeed
        ))
        appListFeed.setSubFeeds(listOf(mostUsedFeed))

        widgetFeed.setOnItemChangedListener(object : SingleItemFeed.OnItemChangedListener {
            override fun onItemChanged(sectionId: Int, item: ItemInfo, before: ItemInfo?) {
                // Widget feed changes must come from the widget screen, and any replaced item
                // must be a widget tile or null; otherwise this throws IllegalArgumentException.
                require(sectionId == SCREEN_WIDGET && (before == null || before is WidgetTile)) { "Failed requirement." }
                (launcher as AppComponent).widgetManager.releaseWidget(before as WidgetTile?)
            }
        })

        // group the saved feed rows (default feeds, in item_index order) by the feed they belong to
        val itemsList = arrayOfNulls<ArrayList<ItemInfo>>(SCREEN_COUNT)
        for (row in settings.feedItems) {
            // Rows whose feed id is SCREEN_COUNT or more are skipped, and so are rows whose item
            // fails to load.
            val request = row.itemRequest ?: continue
            if (row.id < itemsList.size) {
                repository.getItem(request)?.also {
                    // The first item for a screen creates that screen's list, so screens with no
                    // rows stay null.
                    itemsList[row.id]?.add(it) ?: run {
                        itemsList[row.id] = ArrayList<ItemInfo>()
                        itemsList[row.id]?.add(it)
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

        // The widget slot is never filled by setFeed in this init, so its items are restored
        // here separately.
        itemsList[SCREEN_WIDGET]?.also {
            widgetFeed.restoreItem(it.single())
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
                launcher.database.feedStore.getExtensionItems(screenId, 2)
            )
        )
    }

    fun onAppListChanged() {
        launcher.launch {
            // The reload and update run off the caller's thread; the change event is sent only
            // after both finish.
            val appList = withContext(Dispatchers.IO) {
                repository.reloadAppList()
                repository.updateItems()
            }
            appListFeed.reload()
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
            val extItems = launcher.database.feedStore.getExtensionItems(model.id, 1)
            return FeedData(
                this, launcher, model.id, 1,
                repository.createItems(extItems)
            )
        }
        return null
    }

    fun onWidgetRemoved(widget: WidgetTile) {
        widgetFeed.setItem(null)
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

    /** A launched item moves to the front of the most-used list. */
    fun onItemLaunched(item: ItemInfo) {
        if (!item.isPersistable) return
        mostUsedFeed.replaceItems(listOf(item) + mostUsedFeed.items.filter { it != item })
    }

    override fun onSectionsChanged(added: List<ItemInfo>, changed: List<ItemInfo>, removed: List<ItemInfo>) {
        // Items are removed from every feed before listeners are told, so listeners never see a
        // removed item.
        if (removed.isNotEmpty()) {
            // drop the removed items from every feed
            for (feed in feeds) {
                feed?.onItemsRemoved(removed)
            }

            widgetFeed.clearRemovedItems(removed)
            widgetFeed.notifyItemsRemoved(removed)
        }

        // Listeners are called even when nothing was removed.
        listeners.forEach { it.onSectionsChanged(added, changed, removed) }
    }

    companion object {
        private const val SCREEN_COUNT = 12

        private const val SCREEN_MOST_USED = 6
        private const val SCREEN_MEDIA = 1
        private const val SCREEN_PINNED = 4
        private const val SCREEN_SUGGESTED = 8
        private const val SCREEN_MOST_USED_BLACKLIST = 7
        private const val SCREEN_WIDGET = 5
        private const val SCREEN_HIDDEN = 9
    }
}

/** The feeds of the component (favourites, most used, hidden...), as the screens reach them. */
fun AppComponent.ranking(): FeedManager = feedManager

fun AppComponent.getItemLists(): FeedManager = feedManager

fun AppComponent.getFeedRepository(): FeedManager = feedManager

fun FeedManager.pinnedItems(): FeedData = pinnedFeed

fun FeedManager.mostUsed(): FeedData = mostUsedFeed

fun FeedManager.sections(): Array<FeedData?> = feeds

fun FeedManager.getHiddenList(): FeedData = blacklistFeed

fun FeedManager.getPinnedList(): FeedData = pinnedFeed

fun FeedManager.getUsageList(): FeedData = mostUsedFeed

fun FeedManager.getFeedData(): FeedData = pinnedFeed

/** The items of a feed; none for a feed slot that holds no feed. */
fun FeedData?.items(): List<ItemInfo> = this?.items ?: emptyList()

fun FeedData.getItems(): List<ItemInfo> = items

/** Change listeners are kept by the manager for all its feeds. */
fun FeedData.addListener(listener: FeedChangeListener) = manager.addListener(listener)

fun FeedData.removeListener(listener: FeedChangeListener) = manager.removeListener(listener)

/** The home widget (the widget feed's item). */
fun FeedData.widget(): ItemInfo? = manager.widgetFeed.item

/** The stored keys of feed [feedId] of [kind]. */
fun FeedStore.getExtensionItems(feedId: Int, kind: Int): List<ItemRequest> = getFeedItemKeys(feedId, kind)
