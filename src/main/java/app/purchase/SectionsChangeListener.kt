package app.purchase

/**
 * Receives changes of the model's items split into added, updated and removed items.
 */
interface SectionsChangeListener {
    fun onSectionsChanged(
        added: List<ItemInfo>,
        updated: List<ItemInfo>,
        removed: List<ItemInfo>,
    )
}
