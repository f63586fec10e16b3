package dralalio.launcher.icon

import dralalio.launcher.core.ComponentBase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Redraws the launcher's icons after the icon shape or icon pack changed: the icon cache is reset,
 * the items drop their icons, and home is rebuilt.
 */
class IconRefresher(
    private val component: ComponentBase,
    private val target: RefreshTarget,
    private val force: Boolean = false,
) {
    enum class RefreshTarget { ALL_ICONS, APP_ICONS_WITHOUT_LAUNCHER_ICON }

    suspend fun refresh() {
        component.iconManager.resetIconCache()
        withContext(Dispatchers.Main) {
            // The items shown, those of the model and of home's feeds, drop their icons.
            (component.launcherModel.allItems() + component.feedManager.feeds.filterNotNull().flatMap { it.items })
                .forEach { it.isIconCached = false }
            component.launcherModel.invalidateItems()
            component.permissionChecks.dispatcher.recreateHome()
        }
    }

    /** Clears the icon cache: the icons are drawn again, off the caller. */
    fun clear() {
        component.launch { refresh() }
    }
}

/** The launcher's UI as the settings screens reach it. */
val ComponentBase.uiController: ComponentBase get() = this

/** The icons the launcher shows (all of them); [IconRefresher.clear] draws them again. */
val ComponentBase.iconCache: IconRefresher get() = IconRefresher(this, IconRefresher.RefreshTarget.ALL_ICONS)
