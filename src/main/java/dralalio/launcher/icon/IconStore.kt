/*
 * Room DAO for the icons table, whose rows hold icon bytes and a label. Lookups match on id, type
 * and user, or on name and user. saveIcon builds an IconLoader row and inserts it, and a row that
 * conflicts is overwritten.
 */
package dralalio.launcher.icon

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.purchase.ItemRequest

@Dao
abstract class IconStore {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertEntry(entry: IconLoader)
    /**
     * Returns null when no row has that id, type and user.
     */
    @Query("SELECT bytes, label FROM icons WHERE id = :id AND type = :type AND user = :user")
    abstract fun queryEntry(id: Int, type: Int, user: String): IconLoader.QueryResult?
    @Query("UPDATE icons SET label = :name WHERE id = :id AND type = :type")
    abstract fun updateEntry(id: Int, type: Int, name: String)
    /**
     * Deletes rows for every type with this id and user.
     */
    @Query("DELETE FROM icons WHERE id = :id AND user = :key")
    abstract fun removeIcon(id: Int, key: String)
    @Query("SELECT id, type, user, name FROM icons")
    abstract fun getIcons(): List<IconLoader.Entry>
    /**
     * A component is looked up as "package/class" and a whole package by its bare name, and only
     * the first match is used.
     */
    @Query("SELECT bytes, label FROM icons WHERE name = :name AND user = :locale LIMIT 1")
    abstract fun findIcon(name: String?, locale: String): IconLoader.QueryResult?

    /** The stored icon of an app component, or of the whole package when [className] is null. */
    fun loadIconBytes(packageName: String, className: String?, locale: String): ByteArray? =
        findIcon(if (className == null) packageName else "$packageName/$className", locale)?.bytes

    /**
     * The row's bytes and size are set before it is inserted.
     */
    fun saveIcon(request: ItemRequest, user: String, name: String, bytes: ByteArray, size: Int, label: String) {
        val pr = IconLoader(request,1, user, name,label, -1, -1)
        pr.setBytes(bytes)
        pr.setSize(size)
        insertEntry(pr)
    }
    /**
     * Sets the label of every user's row that has this item's id and type.
     */
    fun updateLabel(item: ItemRequest, name: String) {
        updateEntry(item.id, item.type, name)
    }
}
