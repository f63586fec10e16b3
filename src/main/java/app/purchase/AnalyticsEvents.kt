package app.purchase

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherApplication

/**
 * One launch of an item, kept in the launch history.
 */
@Entity(tableName = "history")
class LaunchEvent(
    val time: Long,
    @Embedded(prefix = "item_") val item: ItemRequest,
    val count: Long,
    @PrimaryKey(autoGenerate = true) val rowId: Long = 0
)

/** Where a launch started: the home screen shown and the kind of row tapped, if any. */
object LaunchLocation {
    fun locationOf(component: AppComponent, tile: ExtraEntry?): String =
        "${component.settings.getScreenId()}/${tile?.viewType ?: "none"}"
}

/** An action picked in an item's details, with the analytics event it counts as, if any. */
interface DetailAction {
    val eventName: String?
}

object ActionEvents {
    fun eventName(action: DetailAction): String? = action.eventName
}

object Config {
    /** Debug builds send no analytics events. */
    val filterAnalytics: Boolean
        get() = LauncherApplication.debuggable
}
