/*
 * Finds which packages' shortcuts have changed and reports them to a listener. On construction it
 * starts a coroutine in core's scope. The coroutine compares the shortcut rows held by the
 * database's shortcut DAO with the shortcut source's cached shortcuts, on the IO dispatcher. Two
 * shortcuts match when their id, package and user are all equal. A matched pair with different
 * timestamps counts as changed, an unmatched stored row counts as removed, and each current
 * shortcut left unmatched counts as added.
 */
package dralalio.launcher.shortcut

import app.purchase.NamedTimestamp
import app.purchase.ShortcutAppsCallback
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.util.ChangeList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CheckShortcutsChangedTask(private val core: LauncherComponent, val listener: ShortcutManager, private val shortcutSource: ShortcutAppsCallback) {

    /**
     * Compares the stored shortcuts with the current ones and collects the package and user of
     * every shortcut that was added, removed or changed.
     */
    fun getChangedShortcuts(): ChangeList<NamedTimestamp> {
        val changes = ChangeList<NamedTimestamp>()
        val shortcutDao = core.database.shortcutDao
        val changedShortcuts = mutableListOf<ShortcutRecord>()
        // Both inputs are copied into mutable lists so that matches can be removed from the
        // current list without touching the DAO's or the cache's results.
        val storedShortcuts = mutableListOf<ShortcutRecord>().apply{ addAll(shortcutDao.getAllRefs()) }
        var currentShortcuts = mutableListOf<ShortcutRecord>().apply{ addAll(shortcutSource.getCachedShortcuts()) }
        for(stored in storedShortcuts){
            var matchIndex = -1
            for((index, current) in currentShortcuts.withIndex()){
                if(stored.id == current.id && stored.packageName == current.packageName  && stored.userId == current.userId){
                    matchIndex = index
                    // For example, stored (id "a", package p, user 0, timestamp 5) against current
                    // ("a", p, 0, timestamp 7) adds the current record as changed.
                    if(stored.lastChangedTimestamp !=  current.lastChangedTimestamp) {
                        changedShortcuts.add(current)
                    }
                    break
                }
            }
            if(matchIndex >= 0) {
                // Removing the match means that each current shortcut can pair with only one
                // stored row, and that the entries left at the end were never matched.
                currentShortcuts.removeAt(matchIndex)
            }else {
                changedShortcuts.add(stored)
            }
        }
        if(!currentShortcuts.isEmpty()){
            changedShortcuts.addAll(currentShortcuts)
        }
        for(shortcut in changedShortcuts) {
            // Only package and user are reported, so several changes in one package give one entry
            // each.
            changes.add(NamedTimestamp(shortcut.packageName, shortcut.userId))
        }
        return changes
    }

    init{
        core.launch {
            // Reading the database and the shortcut cache runs off the caller's thread; only the
            // notify step runs back in core's scope.
            val changes = withContext(Dispatchers.IO) {
                getChangedShortcuts()
            }
            // When nothing differs, the listener is not called at all.
            if(!changes.isEmpty()) {
                listener.onShortcutsUpdated(changes)
            }
        }
    }
}
