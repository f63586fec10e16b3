package dralalio.launcher.core

import dralalio.launcher.savesystem.Database

class SettingsSnapshot(val database: Database) {
    /**
     * Defaults to 0 when the stored version is null.
     */
    val version = database.labelDao.version ?: 0
    val tabs = database.labelDao.tabs
    val shortcuts = database.shortcutDao.shortcuts

    val widgets = database.scrollbarSections.widgets
    /**
     * All values are read once, when the snapshot is built.
     */
    val icons = database.groupDao.getIcons(0)
    val folders = database.recordDao.folders
}
