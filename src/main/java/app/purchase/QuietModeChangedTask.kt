package app.purchase

import android.os.UserHandle
import dralalio.launcher.core.ExtendedLauncherComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class QuietModeChangedTask(private val scope: ExtendedLauncherComponent, private val user: UserHandle) {

    init {
        scope.launch {

            // Items are read, prepared and removed on the main dispatcher; notifyChanged then runs
            // back in the launching scope's context.
            val tracker = withContext(Dispatchers.Main) {
                applyToItems()
            }

            tracker.notifyChanged()
        }
    }

    fun applyToItems(): ItemChangeTracker {
        val tracker = ItemChangeTracker(scope)
        val preparer = ItemPreparer(scope)
        val isQuiet = scope.cacheStore.quietModeUsers.contains(user)

        val dao = scope.database.itemDao

        // The component lookup must precede removal, since each item is deleted right after it is
        // prepared.
        dao.getItemsOfUser(scope.cacheStore.getUserSerial(user))
                .forEach { icon ->
                    val component = scope.textProviderHolder.findById(icon.id)
                    preparer.prepare(icon, isQuiet)

                    // A failed removal is reported but does not stop the loop; the remaining items
                    // are still processed.
                    try {
                        dao.removeItem(icon)
                    } catch (e: Exception) {
                        CrashLogger.reportCrash(e)
                    }

                    // Items with no matching component are removed without being bound to the
                    // tracker.
                    if (component != null) {
                        tracker.addObserver(ItemChangeTracker.AppBinding(component, icon), false)
                    }
                }

        return tracker
    }
}
