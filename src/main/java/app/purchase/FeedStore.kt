package app.purchase

/**
 * Feeds and contextual profiles in the database; [FeedDao] is the Room implementation.
 */
abstract class FeedStore {
    abstract fun insertFeedItem(value: FeedItem)
    abstract fun insertFeedItems(feedItems: List<FeedItem>)
    abstract fun insertProfile(profile: ContextualProfile): Long
    abstract fun deleteFeedItem(id: Int, type: Int)
    abstract fun deleteAllFeedItems()
    abstract fun deleteProfile(uuid: String?)
    abstract fun getAllProfiles(): List<ContextualProfile>
    abstract fun getFeedItemsByType(feedType: Int): Array<FeedItem>
    abstract fun getEnabledProfiles(): List<ContextualProfile>
    abstract fun getProfileByUuid(uuid: String?): ContextualProfile?
    abstract fun getFeedItemKeys(feedId: Int, feedType: Int): List<ItemRequest>
    abstract fun deleteFeedItemsByIds(items: List<Int>, type: Int)

    /**
     * Writes a feed anew: its old rows go, then one row per item, indexed in list order.
     */
    open fun replaceFeedEntries(feedId: Int, feedType: Int, items: List<ItemInfo>) {
        deleteFeedItem(feedId, feedType)
        insertFeedItems(items.mapIndexed { index, item -> FeedItem(feedId, feedType, item.itemModel, index) })
    }

    open fun replaceFeedEntry(feedId: Int, feedType: Int, item: ItemInfo) {
        replaceFeedEntries(feedId, feedType, listOf(item))
    }
}
