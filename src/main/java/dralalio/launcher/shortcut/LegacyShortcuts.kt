package dralalio.launcher.shortcut

import dralalio.launcher.core.ExtendedLauncherComponent

/**
 * App shortcuts before Android 7.1: the platform has none, so only the stored legacy shortcut
 * intents (type 1, kept as they are by the load) exist.
 */
object LegacyShortcuts {
    fun loadAll(core: ExtendedLauncherComponent): List<ShortcutRecord> = emptyList()
}
