package app.purchase

/**
 * Receives section diffs split into added, removed and moved items.
 */
interface SectionsChangeListener {
    fun onSectionsChanged(
        added: List<ItemInfo>,
        removed: List<ItemInfo>,
        moved: List<ItemInfo>,
    )
}
