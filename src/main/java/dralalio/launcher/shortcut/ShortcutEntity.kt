package dralalio.launcher.shortcut

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A stored shortcut. Type 0 is an app shortcut of LauncherApps (key: shortcutId, packageName and
 * the user serial in [lastUsed]); type 1 a legacy shortcut intent. [weight] 1 marks it pinned.
 */
@Entity(tableName = "shortcuts")
class ShortcutEntity(

    var type: Int = 0,

    val shortcutId: String,

    val packageName: String,

    val updateTime: Long,

    val label: String,

    val activityName: String,

    val category: String,

    var iconName: String?,

    var intentAction: String? = null,

    var extras: String?,

    var priority: Int,

    var iconData: ByteArray?,

    @ColumnInfo(name = "pinned") var weight: Int = 0,

    @ColumnInfo(name = "userId") var lastUsed: Long,

    val version: Int,

    var maxUses: Int,

    var sortIndex: Int,

    var iconResId: Int = 0,

    val shortName: String,

    var disabledMessage: String? = null,

    val backupIndex: Int = 0
) {
    /**
     * Not a constructor parameter, so a freshly built entity always starts at 0 and callers must
     * assign it separately.
     */
    var state: Int = 0

    @PrimaryKey(autoGenerate = true)
    var id: Int = 0

    /**
     * Starts null regardless of iconData; nothing in this class copies one into the other.
     */
    var icon: ByteArray? = null

    companion object
}
