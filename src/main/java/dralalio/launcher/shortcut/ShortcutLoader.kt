package dralalio.launcher.shortcut

import app.purchase.NamedTimestamp
import app.purchase.ShortcutAppsCallback
import dralalio.launcher.core.ExtendedLauncherComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reloads the app shortcuts of the listed packages (label = package, timestamp = user serial)
 * from LauncherApps into the database; with [removeAll] their rows are only deleted. Runs once,
 * from init, like CheckShortcutsChangedTask.
 */
open class ShortcutLoader(
    protected val core: ExtendedLauncherComponent,
    protected val pinHelper: ShortcutAppsCallback,
    private val packages: List<NamedTimestamp>,
    private val removeAll: Boolean
) {
    init {
        core.launch {
            withContext(Dispatchers.IO) { load() }
        }
    }

    open fun packagesToLoad(): List<NamedTimestamp> = packages

    fun load() {
        val dao = core.database.shortcutDao
        val factory = ShortcutEntityFactory(core)
        for (change in packagesToLoad()) {
            val stored = dao.getRefsByPackage(change.label, change.timestamp)
            val user = core.cacheStore.getUser(change.timestamp)
            val current = if (removeAll || user == null) emptyList() else pinHelper.getShortcutsForPackage(change.label, user)
            // Rows whose shortcut is gone are deleted; the others are written again with their id.
            stored.filter { ref -> current.none { it.id == ref.id } }.forEach { ref ->
                dao.getByKey(ref.id, ref.packageName, ref.userId)?.let { dao.deleteById(it.id) }
            }
            current.forEach { record ->
                val entity = factory.toEntity(record, false)
                dao.getByKey(record.id, record.packageName, record.userId)?.let { old ->
                    entity.id = old.id
                    entity.weight = old.weight
                }
                dao.insert(entity)
            }
        }
    }
}

/** Packages added or changed: their shortcuts are read again. */
class AddShortcutsTask(core: ExtendedLauncherComponent, pinHelper: ShortcutAppsCallback, packages: List<NamedTimestamp>) :
    ShortcutLoader(core, pinHelper, packages, false)

/** Every package of every user, stored or current, is read again. */
class ReloadShortcutsTask(core: ExtendedLauncherComponent, pinHelper: ShortcutAppsCallback) :
    ShortcutLoader(core, pinHelper, emptyList(), false) {
    override fun packagesToLoad(): List<NamedTimestamp> =
        (core.database.shortcutDao.getAllRefs() + pinHelper.getAllShortcuts())
            .map { NamedTimestamp(it.packageName, it.userId) }.distinct()
}

/** Packages removed: their shortcut rows are deleted. */
class HideShortcutsTask(core: ExtendedLauncherComponent, packages: List<NamedTimestamp>) :
    RemoveShortcutsTask(core, packages)

class DeleteShortcutsTask(core: ExtendedLauncherComponent, packages: List<NamedTimestamp>) :
    RemoveShortcutsTask(core, packages)

class DisableShortcutsTask(core: ExtendedLauncherComponent, packages: List<NamedTimestamp>) :
    RemoveShortcutsTask(core, packages)

open class RemoveShortcutsTask(core: ExtendedLauncherComponent, packages: List<NamedTimestamp>) {
    init {
        core.launch {
            withContext(Dispatchers.IO) {
                val dao = core.database.shortcutDao
                packages.forEach { change ->
                    dao.getRefsByPackage(change.label, change.timestamp).forEach { ref ->
                        dao.getByKey(ref.id, ref.packageName, ref.userId)?.let { dao.deleteById(it.id) }
                    }
                }
            }
        }
    }
}
