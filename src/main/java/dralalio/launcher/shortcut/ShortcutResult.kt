package dralalio.launcher.shortcut

import app.purchase.ItemChangeTracker
import dralalio.launcher.core.ExtendedLauncherComponent

/**
 * Shortcuts created in one go; [notifyChanged] adds them to the launcher's items (on home).
 */
class ShortcutResult(core: ExtendedLauncherComponent) {
    private val tracker = ItemChangeTracker(core)

    fun add(shortcut: StoredShortcutItem) = tracker.addItem(shortcut)

    fun notifyChanged() = tracker.notifyChanged()
}
