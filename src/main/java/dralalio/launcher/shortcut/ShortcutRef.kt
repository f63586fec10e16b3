/*
 * Holds only the four key fields of a stored shortcut: id, package, user and timestamp.
 * ShortcutLoader compares these ids against LauncherApps to find rows to delete.
 */
package dralalio.launcher.shortcut

import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.Drawable

/**
 * The key fields of a stored app shortcut, read to compare the database with LauncherApps.
 */
class ShortcutRef(
    override val id: String,
    override val packageName: String,
    override val userId: Long,
    override val lastChangedTimestamp: Long
) : ShortcutRecord {
    /**
     * All other ShortcutRecord members return fixed empty or default values, so a ref carries no
     * icon, labels or intents.
     */
    override fun getIcon(iconDpi: Int): Drawable? = null
    override val shortLabel: CharSequence? get() = null
    override val longLabel: CharSequence? get() = null
    override val rank: Int get() = 0
    override val disabledMessage: CharSequence? get() = null
    override val categories: Set<String> get() = emptySet()
    override val intents: Array<Intent?> get() = emptyArray()
    override val activity: ComponentName? get() = null
    override val isPinned: Boolean get() = false
    override val isDynamic: Boolean get() = false
    override val isDeclaredInManifest: Boolean get() = false
    override val isEnabled: Boolean get() = true
    override val isFlagged: Boolean get() = false
}
