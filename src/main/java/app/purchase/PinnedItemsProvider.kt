package app.purchase

import dralalio.launcher.core.AppComponent

class PinnedItemsProvider(appComponent: AppComponent,
                          homeScreen: HomeScreen) : BaseItemsProvider(appComponent, homeScreen) {

    /**
     * Read once at construction and kept for all later lookups.
     */
    private val source = appComponent.getFeedRepository().getFeedData()

	override fun getItems(): List<ItemInfo> {
        return source.getItems()
    }

    /**
     * Null when the item is absent from source. pageId is its index there, and itemId is always 0.
     */
    override fun createPinnedItem(itemInfo: ItemInfo): PinnedItem? {
        val index = source.indexOfItem(itemInfo)
        return if (index < 0) null else PinnedItem(
            kind = getPinnedKind(),
            itemId = 0,
            itemKind = ItemKind.PINNED,
            pageId = index,
            itemInfo = itemInfo
        )
    }
}
