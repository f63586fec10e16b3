package dralalio.launcher.savesystem

import androidx.room.RoomDatabase
import app.purchase.EventBus
import app.purchase.FeedStore
import app.purchase.HistoryDao
import app.purchase.LabelDao
import dralalio.launcher.icon.IconStore
import dralalio.launcher.shortcut.ShortcutDao
import dralalio.launcher.stream.StreamDao
import dralalio.launcher.widget.WidgetRepository

/**
 * Room generates the implementation; each abstract member is a DAO or repository accessor the
 * generated class supplies.
 */
abstract class Database : RoomDatabase() {

    abstract val recordDao: EventBus
    abstract val iconDao: IconStore
    abstract val labelDao: LabelDao
    abstract val groupDao: FeedStore
    abstract val historyDao: HistoryDao
    abstract val scrollbarSections: WidgetRepository

    abstract val shortcutDao: ShortcutDao
    abstract val streamDao: StreamDao
}
