package app.purchase

/**
 * Key of an item in the model and in the feed table: its id and its type (0 app, 1 widget,
 * 2 shortcut, 3/4 Sesame shortcut/action, 5 app shortcut, 6 launcher action).
 */
data class ItemRequest(val id: Int, val type: Int) {

    val infoType: Int
        get() = type

    /** The kind of item (as the feeds name it). */
    val mode: Int
        get() = type

    /** The id and type in one Int, as stored in int preferences (e.g. the FAB actions). */
    fun getIndex(): Int = (type shl 24) or (id and 0xFFFFFF)

    fun rawId(): Long = getIndex().toLong() and 0xFFFFFFFFL

    fun validate() {
        require(id >= 0 && type in 0..0x7F) { "Invalid item key $this" }
    }

    companion object {
        fun fromId(index: Int) = ItemRequest(index and 0xFFFFFF, index ushr 24)
    }
}
