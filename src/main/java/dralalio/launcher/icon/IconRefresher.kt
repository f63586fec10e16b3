package dralalio.launcher.icon

import dralalio.launcher.core.ComponentBase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Redraws the launcher's icons after the icon shape or icon pack changed: the icon cache is reset,
 * the items drop their icons, and home is rebuilt.
 */
class IconRefresher(
    private val context: ComponentBase,
    private val target: RefreshTarget,
    private val force: Boolean = false,
) {
    enum class RefreshTarget { ALL_ICONS, APP_ICONS_WITHOUT_LAUNCHER_ICON }

    suspend fun refresh() {
        context.iconManager.resetIconCache()
        withContext(Dispatchers.Main) {
            context.gestureHandler.invalidateItems()
            context.backupManager.dispatcher.recreateHome()
        }
    }
}
