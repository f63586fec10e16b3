package app.purchase

import android.os.UserHandle
import dralalio.launcher.core.ExtendedLauncherComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class QuietModeChangedTask(private val scope: ExtendedLauncherComponent, private val user: UserHandle) {

    init {
        scope.launch {

            // Items are read and marked on the main dispatcher; notifyChanged then runs
            // back in the launching scope's context.
            val tracker = withContext(Dispatchers.Main) {
                applyToItems()
            }

            tracker.notifyChanged()
        }
    }

    fun applyToItems(): ItemChangeTracker {
        val tracker = ItemChangeTracker(scope)
        val isQuiet = scope.cacheStore.quietModeUsers.contains(user)
        val serial = scope.cacheStore.getUserSerial(user)

        // The apps of that user are drawn grey while its profile is paused, and bound to the
        // tracker so their observers hear of the change.
        scope.gestureHandler.items.filterIsInstance<AppInfoItem>()
                .filter { it.component.user == user }
                .forEach { component ->
                    (component.getIcon() as? BitmapIconDrawable)?.setColored(!isQuiet)
                    val icon = IconRequest(component.component.packageName, component.component.className,
                            serial, component.itemModel.id)
                    tracker.addObserver(ItemChangeTracker.AppBinding(component, icon), false)
                }

        return tracker
    }
}
