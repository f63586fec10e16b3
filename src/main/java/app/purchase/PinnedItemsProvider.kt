package app.purchase

import dralalio.launcher.core.AppComponent

class PinnedItemsProvider(appComponent: AppComponent,
                          homeScreen: HomeScreen) : BaseItemsProvider(appComponent, homeScreen) {

    /**
     * Read once at construction and kept for all later lookups.
     */
    private val source = appComponent.getFeedRepository().getFeedData()

	override fun items(): List<ItemInfo> {
        return source.getItems()
    }

    /**
     * Null when the item is absent from source. Its position is its index there.
     */
    override fun createItemHolder(item: ItemInfo): HomeInfoHsi? {
        val index = source.indexOfItem(item)
        return if (index < 0) null else HomeInfoHsi(
            getComponent(),
            HsiType.PINNED,
            index,
            item
        )
    }
}
