/*
 * Hosts the settings screens in an activity. onCreate builds the first SettingsUpdate from the
 * view model's current state, creates a screen from it through the update's loader, and registers
 * itself with the view model. replaceDialog later swaps that screen for one created from a new
 * update. currentScreen is shared by every lifecycle and back-press method and is only set once
 * onCreate has run.
 */
package dralalio.launcher.settings

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.activity.viewModels
import de.Maxr1998.modernpreferences.PreferenceScreen
import app.purchase.SettingsScreen
import dralalio.launcher.R
import dralalio.launcher.dialog.DialogPlacement
import dralalio.launcher.ui.BaseLauncherActivity
import dralalio.launcher.ui.TypefaceLayoutFactory

class SettingsActivity : BaseLauncherActivity(),
    SettingsCallback,
    SettingsViewModelProvider {

    override lateinit var dialogRoot: ViewGroup

    override val placement = DialogPlacement.SETTINGS

    /**
     * The settings screen currently shown.
     */
    private var currentScreen: SettingsScreen? = null

    override val viewModel: SettingsViewModel by viewModels()

    override fun finish() {
        super.finish()
        // Called after super.finish so that the slide animations replace the default exit
        // transition.
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        TypefaceLayoutFactory.install(this)

        super.onCreate(savedInstanceState)
        // The theme is applied before setContentView so that the inflated layout uses it.
        setTheme(launcherCore.themingManager.settingsThemeRes)
        setContentView(R.layout.settings_activity)

        dialogRoot = findViewById(R.id.dialog_root_view)

        window.decorView.apply {
            // The OR keeps the existing flags while letting the content extend under the system
            // bars.
            systemUiVisibility = (systemUiVisibility
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        }

        val update = viewModel.currentState.let {
            SettingsScreen.SettingsUpdate(
                    it, it.buildScreen(PreferenceScreen.Builder(this)))
        }
        // currentScreen is set here and every later lifecycle call dereferences it with !!, so this
        // must run before onStart.
        currentScreen = update.loader.createScreen(this, update)

        // Only the call matters here; the returned title is not used
        update.content.title

        viewModel.attachListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        currentScreen!!.animateOut()
        viewModel.removeListener(this)
    }

    override fun onStart() {
        super.onStart()
        launcherCore.billingManager.refresh()
        currentScreen!!.refresh()
    }

    /**
     * The base class gets the back press first, then the current screen; otherwise finishScreen
     * runs and false lets the default back handling continue.
     */
    override fun handleBackPressed(): Boolean {
        if (super.handleBackPressed()) {
            return true
        }
        if (currentScreen!!.goBack()) {
            return true
        }
        launcherCore.settings.finishScreen()
        return false
    }

    override fun replaceDialog(update: SettingsScreen.SettingsUpdate) {
        // The old screen animates out before its reference is overwritten.
        currentScreen!!.animateOut()
        currentScreen = update.loader.createScreen(this, update)
        currentScreen!!.animateIn()
    }
}
