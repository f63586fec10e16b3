package app.purchase

import dralalio.launcher.core.LauncherComponent

/**
 * A feed of at most one item (the home widget): setting an item replaces the previous one.
 */
class SingleItemFeed(manager: FeedManager, launcher: LauncherComponent, id: Int, kind: Int) :
    FeedData(manager, launcher, id, kind) {

    private var listener: OnItemChangedListener? = null

    val item: ItemInfo?
        get() = items.firstOrNull()

    fun setOnItemChangedListener(listener: OnItemChangedListener) {
        this.listener = listener
    }

    fun setItem(newItem: ItemInfo?) {
        val before = item
        if (before == newItem) return
        replaceItems(listOfNotNull(newItem))
        if (newItem != null) listener?.onItemChanged(id, newItem, before)
    }

    /** Puts back the saved item without saving or notifying. */
    fun restoreItem(saved: ItemInfo?) {
        assignItems(listOfNotNull(saved))
    }

    fun clearRemovedItems(removed: List<ItemInfo>) {
        if (item != null && item in removed) removeItemsSilently(removed)
    }

    fun notifyItemsRemoved(removed: List<ItemInfo>) {
        manager.listeners.forEach { listener ->
            if (listener.accepts(id)) removed.forEach { listener.onItemRemoved(id, it) }
        }
    }

    interface OnItemChangedListener {
        fun onItemChanged(sectionId: Int, item: ItemInfo, before: ItemInfo?)
    }
}
