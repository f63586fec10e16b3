package dralalio.launcher.shortcut

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
abstract class ShortcutDao {

    @Query("SELECT * FROM shortcuts WHERE userId = :userId ORDER BY priority")
    abstract fun getAllForUser(userId: Long): List<ShortcutEntity>

    @Query("SELECT * FROM shortcuts")
    abstract fun getAllEntities(): List<ShortcutEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(entity: ShortcutEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertAll(entities: List<ShortcutEntity>)

    @Update
    abstract fun update(entity: ShortcutEntity)

    @Query("DELETE FROM shortcuts WHERE id = :id")
    abstract fun deleteById(id: Int)

    @Query("DELETE FROM shortcuts")
    abstract fun deleteAll()

    @Update
    abstract fun updateShortcuts(entities: List<ShortcutEntity>)

    @Query("DELETE FROM shortcuts WHERE id IN (:ids)")
    abstract fun deleteIds(ids: List<Int>)

    @Query("DELETE FROM shortcuts WHERE id IN (:ids)")
    abstract fun deleteByIds(ids: IntArray)

    @Query("SELECT * FROM shortcuts WHERE packageName = :packageName AND activityName = :activityName AND userId = :userId ORDER BY priority")
    abstract fun getByActivity(packageName: String, activityName: String, userId: Long): List<ShortcutEntity>

    @Query("SELECT * FROM shortcuts WHERE packageName = :packageName AND activityName = :activityName AND userId = :userId AND pinned = 1 ORDER BY priority")
    abstract fun getPinnedByActivity(packageName: String, activityName: String, userId: Long): List<ShortcutEntity>

    @Query("SELECT shortcutId AS id, packageName, userId, updateTime AS lastChangedTimestamp FROM shortcuts WHERE type = 0 AND packageName = :packageName AND userId = :userId")
    abstract fun getRefsByPackage(packageName: String, userId: Long): List<ShortcutRef>

    @Query("SELECT shortcutId AS id, packageName, userId, updateTime AS lastChangedTimestamp FROM shortcuts WHERE type = 0")
    abstract fun getAllRefs(): List<ShortcutRef>

    @Query("SELECT priority FROM shortcuts WHERE packageName = :packageName AND userId = :userId")
    abstract fun getRanksByPackage(packageName: String, userId: Long): IntArray

    @Query("SELECT * FROM shortcuts WHERE pinned = 1")
    abstract fun getAllPinned(): List<ShortcutEntity>

    @Query("SELECT * FROM shortcuts")
    abstract fun getShortcuts(): List<ShortcutEntity>

    /**
     * These counts are nullable, so callers must treat null separately from zero.
     */
    @Query("SELECT COUNT(*) FROM shortcuts WHERE packageName = :packageName AND userId = :userId")
    abstract fun countByPackage(packageName: String, userId: Long): Int?

    @Query("SELECT COUNT(*) FROM shortcuts WHERE userId = :userId")
    abstract fun countForUser(userId: Long): Int?

    @Query("SELECT COUNT(*) FROM shortcuts WHERE packageName = :packageName AND activityName = :activityName AND userId = :userId")
    abstract fun countByActivity(packageName: String, activityName: String, userId: Long): Int?

    @Query("SELECT * FROM shortcuts WHERE shortcutId = :shortcutId AND packageName = :packageName AND userId = :userId LIMIT 1")
    abstract fun getByKey(shortcutId: String, packageName: String, userId: Long): ShortcutEntity?

    @Query("SELECT * FROM shortcuts WHERE id = :id")
    abstract fun getShortcutById(id: Int): ShortcutEntity?

    @Query("SELECT id FROM shortcuts WHERE shortcutId = :shortcutId LIMIT 1")
    abstract fun getShortcutId(shortcutId: String): Int?

    @Query("SELECT id FROM shortcuts WHERE type = :type")
    abstract fun getIdsByType(type: Int): List<Int>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun saveShortcut(entity: ShortcutEntity)

    @Query("UPDATE shortcuts SET priority = :rank WHERE id = :id")
    abstract fun updateRanking(id: Int, rank: Int)

    /**
     * Each entry's position becomes the rank of its category id. Empty input does nothing.
     */
    fun applyRankings(records: List<ItemList.Entry>) {
        records.forEach { record ->
            val category = record.item.category
            // Every entry passed here must be of type 2.
            check(category.type == 2)
            updateRanking(category.id, record.position)
        }
    }
}
