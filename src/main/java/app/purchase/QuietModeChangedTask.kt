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
                    val component = scope.launcherModel.findById(icon.id)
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

/**
 * Makes an app item of a profile ready for the profile's quiet mode: its icon is grey while the
 * profile is paused and in colour again once it is resumed.
 */
class ItemPreparer(private val scope: ExtendedLauncherComponent) {
    fun prepare(item: IconRequest, isQuiet: Boolean) {
        (scope.launcherModel.findById(item.id)?.getIcon() as? BitmapIconDrawable)?.setColored(!isQuiet)
    }
}

/**
 * The app items whose icons were made, by user serial: the icons to make again when the quiet
 * mode of their profile changes. Kept in memory, as the icons are.
 */
class ItemDao {
    private val items = java.util.concurrent.ConcurrentHashMap<Int, IconRequest>()

    fun addItem(item: IconRequest) {
        items[item.id] = item
    }

    fun getItemsOfUser(serial: Long): List<IconRequest> = items.values.filter { it.userId == serial }

    fun removeItem(item: IconRequest) {
        items.remove(item.id, item)
    }
}

/** The crash log as the tasks report to it. */
object CrashLogger {
    fun reportCrash(e: Throwable) = CrashReporter.report(e)
}
