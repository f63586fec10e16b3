package app.purchase

import androidx.lifecycle.LiveData

/**
 * Item store where every per-item setter finds its target item by a label string.
 */
internal abstract class EventBus {
    abstract val items: List<ProductEntry>
    abstract fun observeItems(): LiveData<List<ProductEntry>>

    abstract fun saveItems(items: List<ProductEntry>)
    abstract fun setItemCount(label: String, data: Int)
    abstract fun updateItemLabel(label: String, data: String)
    abstract fun updateItemIcon(label: String, data: String)
    abstract fun updateItemTarget(label: String, data: String)
    abstract fun updateItemData(label: String, data: String)
    abstract fun setItemTime(label: String, data: Long)
    abstract fun setItemOrder(label: String, order: Int)
}
