/*
 * Reads and writes rows of the shortcuts table through Room, which generates the bodies of the
 * abstract methods. Lookups filter by user, package, activity, pinned flag, type or key, and most
 * list reads return rows by ascending priority. Type 0 rows can also be read as ShortcutRef
 * through column aliases. Writes replace on id conflict, update by id or delete by id, and
 * applyRankings writes list positions back as priorities through updateRanking.
 */
package dralalio.launcher.shortcut

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface ShortcutDao {

    /**
     * Ascending order, so the row with the smallest priority value comes first.
     */
    @Query("SELECT * FROM shortcuts WHERE userId = :userId ORDER BY priority")
    fun getAllForUser(userId: Long): List<ShortcutEntity>

    @Query("SELECT * FROM shortcuts")
    fun getAllEntities(): List<ShortcutEntity>

    /**
     * With REPLACE, a row that shares the primary key id is removed and the new one inserted; an
     * id of 0 lets Room generate one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(entity: ShortcutEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(entities: List<ShortcutEntity>)

    /**
     * Matches rows by primary key id; an entity whose id is not in the table changes nothing.
     */
    @Update
    fun update(entity: ShortcutEntity)

    @Query("DELETE FROM shortcuts WHERE id = :id")
    fun deleteById(id: Int)

    @Query("DELETE FROM shortcuts")
    fun deleteAll()

    @Update
    fun updateShortcuts(entities: List<ShortcutEntity>)

    @Query("DELETE FROM shortcuts WHERE id IN (:ids)")
    fun deleteIds(ids: List<Int>)

    /**
     * Same delete as deleteIds but takes an IntArray; an empty input deletes no rows.
     */
    @Query("DELETE FROM shortcuts WHERE id IN (:ids)")
    fun deleteByIds(ids: IntArray)

    @Query("SELECT * FROM shortcuts WHERE packageName = :packageName AND activityName = :activityName AND userId = :userId ORDER BY priority")
    fun getByActivity(packageName: String, activityName: String, userId: Long): List<ShortcutEntity>

    @Query("SELECT * FROM shortcuts WHERE packageName = :packageName AND activityName = :activityName AND userId = :userId AND pinned = 1 ORDER BY priority")
    fun getPinnedByActivity(packageName: String, activityName: String, userId: Long): List<ShortcutEntity>

    /**
     * The aliases rename columns to the ShortcutRef property names id and lastChangedTimestamp;
     * only type 0 rows are returned.
     */
    @Query("SELECT shortcutId AS id, packageName, userId, updateTime AS lastChangedTimestamp FROM shortcuts WHERE type = 0 AND packageName = :packageName AND userId = :userId")
    fun getRefsByPackage(packageName: String, userId: Long): List<ShortcutRef>

    @Query("SELECT shortcutId AS id, packageName, userId, updateTime AS lastChangedTimestamp FROM shortcuts WHERE type = 0")
    fun getAllRefs(): List<ShortcutRef>

    @Query("SELECT priority FROM shortcuts WHERE packageName = :packageName AND userId = :userId")
    fun getRanksByPackage(packageName: String, userId: Long): IntArray

    @Query("SELECT * FROM shortcuts WHERE pinned = 1")
    fun getAllPinned(): List<ShortcutEntity>

    @Query("SELECT * FROM shortcuts")
    fun getShortcuts(): List<ShortcutEntity>

    /**
     * COUNT(*) always yields one row, so when nothing matches the result is 0 rather than null.
     */
    @Query("SELECT COUNT(*) FROM shortcuts WHERE packageName = :packageName AND userId = :userId")
    fun countByPackage(packageName: String, userId: Long): Int?

    @Query("SELECT COUNT(*) FROM shortcuts WHERE userId = :userId")
    fun countForUser(userId: Long): Int?

    @Query("SELECT COUNT(*) FROM shortcuts WHERE packageName = :packageName AND activityName = :activityName AND userId = :userId")
    fun countByActivity(packageName: String, activityName: String, userId: Long): Int?

    @Query("SELECT * FROM shortcuts WHERE shortcutId = :shortcutId AND packageName = :packageName AND userId = :userId LIMIT 1")
    fun getByKey(shortcutId: String, packageName: String, userId: Long): ShortcutEntity?

    @Query("SELECT * FROM shortcuts WHERE id = :id")
    fun getShortcutById(id: Int): ShortcutEntity?

    @Query("SELECT id FROM shortcuts WHERE shortcutId = :shortcutId LIMIT 1")
    fun getShortcutId(shortcutId: String): Int?

    @Query("SELECT id FROM shortcuts WHERE type = :type")
    fun getIdsByType(type: Int): List<Int>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun saveShortcut(entity: ShortcutEntity)

    /**
     * Writes only the priority column; an unknown id updates nothing.
     */
    @Query("UPDATE shortcuts SET priority = :rank WHERE id = :id")
    fun updateRanking(id: Int, rank: Int)

    /**
     * Each entry's position becomes the rank of its key's id. Empty input does nothing.
     */
    fun applyRankings(records: List<ItemList.Entry>) {
        // Each entry runs its own UPDATE with no enclosing transaction here, so if check throws
        // partway, the earlier rankings stay written.
        records.forEach { record ->
            val key = record.item.key
            // Every entry passed here must be of type 2.
            check(key.type == 2)
            // For entries at positions 0 and 1 whose keys have ids 7 and 3, row 7 gets priority 0
            // and row 3 gets priority 1.
            updateRanking(key.id, record.position)
        }
    }
}
