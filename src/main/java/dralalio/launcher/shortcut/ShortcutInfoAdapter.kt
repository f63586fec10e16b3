/*
 * Presents a platform ShortcutInfo as a ShortcutRecord, reading each property from the wrapped
 * object every time it is accessed, so nothing is cached here. Icons are fetched on demand through
 * the callback at the requested dpi. The user id is derived by turning the info's UserHandle into
 * a serial number through launcherSource's cacheStore. intents always gives an empty array, and
 * isFlagged reports a private flag that starts out false.
 */
package dralalio.launcher.shortcut

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.graphics.drawable.Drawable
import app.purchase.ShortcutAppsCallback
import dralalio.launcher.core.LauncherComponent

class ShortcutInfoAdapter(private val launcherSource: LauncherComponent, private val iconProvider: ShortcutAppsCallback, private val shortcutInfo: ShortcutInfo): ShortcutRecord {
    private var flagged = false

    init{
        shortcutInfo.extras
    }

    override val packageName: String
        get() = shortcutInfo.`package`

    override val categories: Set<String>
        get() = shortcutInfo.categories ?: emptySet()

    override val intents: Array<Intent?>
        get() = arrayOfNulls<Intent>(0)

    override val isPinned: Boolean
        get() = shortcutInfo.isPinned

    override val lastChangedTimestamp: Long
        get() = shortcutInfo.lastChangedTimestamp

    override val longLabel: CharSequence?
        get() = shortcutInfo.longLabel

    override val isFlagged: Boolean
        get() = flagged

    override fun getIcon(iconDpi: Int): Drawable? {
        return iconProvider.getShortcutIcon(shortcutInfo, iconDpi)
    }

    override val isDynamic: Boolean
        get() = shortcutInfo.isDynamic

    override val isEnabled: Boolean
        get() = shortcutInfo.isEnabled

    override val id: String
        get() = shortcutInfo.id

    override val disabledMessage: CharSequence?
        get() = shortcutInfo.disabledMessage

    override val rank: Int
        get() = shortcutInfo.rank

    /**
     * This is a cacheStore lookup on every read, not a value stored when the adapter is built.
     */
    override val userId: Long
        get() = launcherSource.cacheStore.serialFor(shortcutInfo.userHandle)

    override val activity: ComponentName?
        get() = shortcutInfo.activity

    override val isDeclaredInManifest: Boolean
        get() = shortcutInfo.isDeclaredInManifest

    override val shortLabel: CharSequence?
        get() = shortcutInfo.shortLabel
}
