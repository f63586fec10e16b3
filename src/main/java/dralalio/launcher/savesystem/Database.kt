/*
 * Declares the Room database over ten entity tables and the accessors that reach them. Room
 * generates the implementations of the abstract getters. The two stores that are not abstract are
 * instead built by hand on first access and then cached for the database's lifetime.
 */
package dralalio.launcher.savesystem

import androidx.room.RoomDatabase
import app.purchase.ContextualProfile
import app.purchase.EventBus
import app.purchase.FeedDao
import app.purchase.FeedItem
import app.purchase.FeedStore
import app.purchase.HistoryDao
import app.purchase.ItemDao
import app.purchase.LabelDao
import app.purchase.LabelRow
import app.purchase.LaunchEvent
import app.purchase.ProductEntry
import dralalio.launcher.icon.IconLoader
import dralalio.launcher.icon.IconStore
import dralalio.launcher.shortcut.ShortcutDao
import dralalio.launcher.shortcut.ShortcutEntity
import dralalio.launcher.stream.PostEntity
import dralalio.launcher.stream.StreamDao
import dralalio.launcher.stream.VoteOptionEntity
import dralalio.launcher.widget.WidgetInfo
import dralalio.launcher.widget.WidgetRepository

/**
 * Schema version 1 with no exported schema file; changing an entity's fields without raising the
 * version makes Room reject an existing database when it opens.
 */
@androidx.room.Database(
    entities = [ProductEntry::class, LabelRow::class, FeedItem::class, ContextualProfile::class, LaunchEvent::class,
        ShortcutEntity::class, IconLoader::class, WidgetInfo::class, PostEntity::class, VoteOptionEntity::class],
    version = 1,
    exportSchema = false
)
abstract class Database : RoomDatabase() {

    /**
     * Room's generated subclass implements each abstract getter.
     */
    abstract val recordDao: EventBus
    abstract val iconDao: IconStore
    abstract val labelDao: LabelDao
    /**
     * The feed and profile store is the hand-kept Room DAO [FeedDao].
     */
    val feedStore: FeedStore by lazy { FeedDao(this) }
    /** The app items whose icons were made, by user (the hand-kept [ItemDao]). */
    val itemDao: ItemDao by lazy { ItemDao() }
    abstract val historyDao: HistoryDao
    abstract val scrollbarSections: WidgetRepository

    abstract val shortcutDao: ShortcutDao
    abstract val streamDao: StreamDao
}
