package app.purchase

/**
 * Told when the default feeds (favourites, most used, home widget...) change.
 */
interface FeedChangeListener : SectionsChangeListener {
    /** Whether this listener wants changes of feed [feedId]. */
    fun accepts(feedId: Int): Boolean

    fun onItemAdded(feedId: Int, item: ItemInfo)

    fun onItemRemoved(feedId: Int, item: ItemInfo)

    fun onItemsReplaced(feedId: Int, oldItems: List<ItemInfo>, newItems: List<ItemInfo>, added: List<ItemInfo>, removed: List<ItemInfo>)

    override fun onSectionsChanged(added: List<ItemInfo>, updated: List<ItemInfo>, removed: List<ItemInfo>) =
        onItemsChanged(added, removed, updated)

    /** The model's items changed (apps installed, updated or removed). */
    fun onItemsChanged(added: List<ItemInfo>, removed: List<ItemInfo>, updated: List<ItemInfo>) {}
}
