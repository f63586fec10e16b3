package app.purchase

import dralalio.launcher.core.LauncherComponent

/**
 * A persisted list of items (a "feed"): [id] names the list, [kind] 0 default, 1 per-item
 * actions, 2 contextual. Rows live in the Feed table.
 */
abstract class BaseFeed(
    val manager: FeedManager,
    val launcher: LauncherComponent,
    val id: Int,
    val kind: Int
) {
    abstract fun addItems(addItems: List<ActionItem>)

    abstract fun onItemsRemoved(removedItems: List<ActionItem>)

    abstract fun replaceItems(newItems: List<ActionItem>)

    abstract fun hasItems(): Boolean
}
