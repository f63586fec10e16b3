package app.purchase

import androidx.room.Dao
import androidx.room.Insert

/**
 * The launch history.
 */
@Dao
abstract class HistoryDao {
    @Insert
    abstract fun register(event: LaunchEvent)

    @Insert
    abstract fun registerAll(events: List<LaunchEvent>)

    /** Items moved into the history, as of now and with no launches counted. */
    fun insertItems(items: List<ItemRequest>) =
        registerAll(items.map { LaunchEvent(System.currentTimeMillis(), it, 0L) })
}
