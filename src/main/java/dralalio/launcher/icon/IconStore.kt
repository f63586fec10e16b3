package dralalio.launcher.icon

import app.purchase.ItemRequest

abstract class IconStore {
    abstract fun insertEntry(entry: IconLoader)
    abstract fun queryEntry(id: Int, type: Int, user: String): IconLoader.QueryResult
    abstract fun updateEntry(id: Int, type: Int, name: String)
    abstract fun removeIcon(id: Int, key: String)
    abstract fun getIcons(): List<IconLoader.Entry>
    fun saveIcon(request: ItemRequest, user: String, name: String, bytes: ByteArray, size: Int, label: String) {
        // The two trailing -1 values and the fixed 1 are passed as is to every saved entry.
        val pr = IconLoader(request,1, user, name,label, -1, -1)
        pr.setBytes(bytes)
        pr.setSize(size)
        insertEntry(pr)
    }
    /**
     * Renames the stored entry identified by the item's id and type.
     */
    fun updateLabel(item: ItemRequest, name: String) {
        updateEntry(item.id, item.type, name)
    }
}
