package dralalio.launcher.shortcut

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

    var weight: Int = 0,

    var lastUsed: Long,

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

    /**
     * Starts null regardless of iconData; nothing in this class copies one into the other.
     */
    var icon: ByteArray? = null

    companion object
}
