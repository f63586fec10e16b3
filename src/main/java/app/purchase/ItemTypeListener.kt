package app.purchase

/**
 * A [FeedChangeListener] of the feeds whose ids are in [types]. A replaced feed reaches
 * [onDataChanged] with its added ("moved") and its removed ("changed") items.
 */
abstract class ItemTypeListener(private val types: Array<Int>) : FeedChangeListener {
    override fun accepts(feedId: Int) = feedId in types

    override fun onItemAdded(feedId: Int, item: ItemInfo) = onItemChanged(feedId, item)

    override fun onItemRemoved(feedId: Int, item: ItemInfo) = onItemDeleted(feedId, item)

    override fun onItemsReplaced(feedId: Int, oldItems: List<ItemInfo>, newItems: List<ItemInfo>, added: List<ItemInfo>, removed: List<ItemInfo>) =
        onDataChanged(feedId, oldItems, newItems, added, removed)

    abstract fun onDataChanged(type: Int, old: List<ItemInfo>, new: List<ItemInfo>, moved: Collection<ItemInfo>, changed: Collection<ItemInfo>)

    abstract fun onItemChanged(type: Int, item: ItemInfo)

    abstract fun onItemDeleted(type: Int, item: ItemInfo)
}
