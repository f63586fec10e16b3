package dralalio.launcher.shortcut

import common.ItemList

interface ShortcutDao {

    fun getAllForUser(userId: Long): List<ShortcutEntity>

    fun getAllEntities(): List<ShortcutEntity>

    fun insert(entity: ShortcutEntity)

    fun insertAll(entities: List<ShortcutEntity>)

    fun update(entity: ShortcutEntity)

    fun deleteById(id: Int)

    fun deleteAll()

    fun updateShortcuts(entities: List<ShortcutEntity>)

    fun deleteIds(ids: List<Int>)

    fun deleteByIds(ids: IntArray)

    fun getByActivity(packageName: String, activityName: String, userId: Long): List<ShortcutEntity>

    fun getPinnedByActivity(packageName: String, activityName: String, userId: Long): List<ShortcutEntity>

    fun getRefsByPackage(packageName: String, userId: Long): List<ShortcutRef>

    fun getAllRefs(): List<ShortcutRef>

    fun getRanksByPackage(packageName: String, userId: Long): IntArray

    fun getAllPinned(): List<ShortcutEntity>

    fun getShortcuts(): List<ShortcutEntity>

    /**
     * These counts are nullable, so callers must treat null separately from zero.
     */
    fun countByPackage(packageName: String, userId: Long): Int?

    fun countForUser(userId: Long): Int?

    fun countByActivity(packageName: String, activityName: String, userId: Long): Int?

    fun getByKey(shortcutId: String, packageName: String, userId: Long): ShortcutEntity?

    fun getShortcutById(id: Int): ShortcutEntity?

    fun getIdsByType(type: Int): List<Int>

    fun saveShortcut(entity: ShortcutEntity)

    fun updateRanking(id: Int, rank: Int)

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
