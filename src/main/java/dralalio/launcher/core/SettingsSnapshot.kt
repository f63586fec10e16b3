/*
 * Reads launcher state eagerly from the Database at construction. It loads the version (0 when
 * null), tabs, shortcuts, widget infos, feed items of type 0, and records.
 */
package dralalio.launcher.core

import dralalio.launcher.savesystem.Database

class SettingsSnapshot(val database: Database) {
    val version = database.labelDao.version ?: 0
    val tabs = database.labelDao.tabs
    val shortcuts = database.shortcutDao.getShortcuts()

    val widgets = database.scrollbarSections.getWidgetInfos()
    val feedItems = database.feedStore.getFeedItemsByType(0)
    val folders = database.recordDao.items
}
