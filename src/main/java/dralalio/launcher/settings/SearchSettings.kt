package dralalio.launcher.settings

import app.purchase.BlacklistScreen
import dralalio.launcher.core.AppComponent
import dralalio.launcher.ui.HomeActivity

/**
 * Commands typed in the home search after a '/': "/settings" opens the settings, "/hidden" the
 * hidden-apps picker, "/widgets" the widget picker.
 */
class SearchSettings(private val activity: HomeActivity, private val appCore: AppComponent) {

    /** True when [command] is one of the commands; it has then been run. */
    fun handlesCommand(command: String): Boolean {
        when (command.trim().lowercase()) {
            "settings" -> activity.openSettings()
            "hidden" -> appCore.settings.updateScreen(BlacklistScreen(appCore))
            "widgets" -> appCore.settings.showWidgets()
            else -> return false
        }
        return true
    }
}
