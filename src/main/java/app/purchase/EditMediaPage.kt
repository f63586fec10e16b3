package app.purchase

import dralalio.launcher.core.AppComponent

/**
 * Pro: picks the media apps (the "Media" feed) whose player the home screen offers.
 */
class EditMediaPage(appComponent: AppComponent, private val feed: FeedData = appComponent.feedManager.mediaFeed) :
    SelectableItemsScreen(appComponent, ItemOrigin.MEDIA, feed.itemsSnapshot, false) {

    override fun onSelectionChanged(selected: List<ItemInfo>) {
        feed.replaceItems(selected)
    }
}
