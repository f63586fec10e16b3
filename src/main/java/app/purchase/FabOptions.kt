package app.purchase

import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.util.SwitchCaseException

/**
 * The home FAB's options, as its long press lists them: the tap action and the swipe action (each
 * opens its picker) and the icon type (the tap action's icon or the fixed one).
 */
class FabOptions(private val appComponent: AppComponent) {
    private val iconType: Int
        get() = appComponent.preferences.getInt("dralalio.launcher.key.FAB_ICON_TYPE", 1)

    /** The options' titles, in the order shown. */
    val titles: List<Int>
        get() = listOf(R.string.fab_option_tap_action, R.string.fab_option_swipe_action,
            if (iconType == 1) R.string.fab_option_fixed_icon else R.string.fab_option_action_icon)

    /** Runs the option at [index]. */
    fun select(index: Int) {
        when (index) {
            0 -> appComponent.settings.handleFabAction("dralalio.launcher.key.FAB_TAP_ACTION")
            1 -> appComponent.settings.handleFabAction("dralalio.launcher.key.FAB_SWIPE_ACTION")
            2 -> appComponent.preferences.edit().putInt("dralalio.launcher.key.FAB_ICON_TYPE", if (iconType == 1) 2 else 1).apply()
            else -> throw SwitchCaseException(index)
        }
    }
}
