package app.purchase

import dralalio.launcher.core.AppComponent

/**
 * Pro: picks the leisure apps, kept in the feed of the LEISURE screen.
 */
class EditLeisurePage(appComponent: AppComponent,
                      private val feed: FeedData = appComponent.feedManager.createFeed(ItemOrigin.LEISURE.ordinal)) :
    SelectableItemsScreen(appComponent, ItemOrigin.LEISURE, feed.itemsSnapshot, false) {

    override fun onSelectionChanged(selected: List<ItemInfo>) {
        feed.replaceItems(selected)
    }
}
