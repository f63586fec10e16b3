package dralalio.launcher.icon

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import app.purchase.ItemRequest

/**
 * A stored icon: the custom icon (PNG bytes) and label of one item (id and type) for one user key,
 * or an app's icon by [name] (package or package/class) for a locale key.
 */
@Entity(tableName = "icons", primaryKeys = ["id", "type", "user"])
class IconLoader(
    val id: Int,
    val type: Int,
    val flags: Int,
    val user: String,
    val name: String,
    val label: String,
    val color: Int,
    val position: Int,
) {
    var bytes: ByteArray? = null
    var size: Int = 0

    @Ignore
    constructor(request: ItemRequest, flags: Int, user: String, name: String, label: String, color: Int, position: Int) :
        this(request.id, request.type, flags, user, name, label, color, position)

    @Ignore
    @JvmName("assignBytes")
    fun setBytes(bytes: ByteArray) {
        this.bytes = bytes
    }

    @Ignore
    @JvmName("assignSize")
    fun setSize(size: Int) {
        this.size = size
    }

    /** The icon and label found for a key. */
    class QueryResult(@ColumnInfo(name = "bytes") val bytes: ByteArray?, @ColumnInfo(name = "label") val label: String?)

    /** One stored icon's key. */
    class Entry(val id: Int, val type: Int, val user: String, val name: String)
}
