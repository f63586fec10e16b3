package app.purchase

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import dralalio.launcher.core.AppComponent
import dralalio.launcher.ui.HomeActivity

/**
 * Routes the home activity's HOME, LAUNCHER and back events and its start/stop to the workspace,
 * and ticks the home's listeners (clock, notifications) while the home is started.
 */
class LauncherRouter(private val activity: HomeActivity, private val appComponent: AppComponent) {

    private val workspace: WorkspacePresenter
        get() = appComponent.settings

    private val dispatcher: HomeActionDispatcher
        get() = appComponent.permissionChecks.dispatcher

    private var tickRegistered = false

    private val tickReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            dispatcher.notifyTick(System.currentTimeMillis())
        }
    }

    fun init() {
        workspace.host = this
        // The home opens on its home screen.
        if (!workspace.isCurrentScreen(workspace.homeScreen)) workspace.forceScreenChange() else onScreenChanged()
    }

    fun destroy() {
        if (workspace.host === this) workspace.host = null
    }

    fun onStart() {
        workspace.isVisible = true
        workspace.currentSection().onActivate()
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_TIME_TICK)
            addAction(Intent.ACTION_TIME_CHANGED)
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
        }
        // System broadcasts only: the receiver needs no export.
        if (Build.VERSION.SDK_INT >= 33) activity.registerReceiver(tickReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else activity.registerReceiver(tickReceiver, filter)
        tickRegistered = true
        appComponent.launcherModel.state.isHomeVisible = true
        // A tick starts the clock and the other tick listeners; the refresh on stop halts them.
        dispatcher.notifyTick(System.currentTimeMillis())
    }

    fun onStop() {
        if (tickRegistered) activity.unregisterReceiver(tickReceiver)
        tickRegistered = false
        workspace.currentSection().onDeactivate()
        workspace.isVisible = false
        appComponent.launcherModel.state.isHomeVisible = false
        dispatcher.notifyRefresh()
    }

    /**
     * HOME pressed. While home already had focus ([shouldExit]) it leaves the current screen for
     * home, or scrolls home to the top; otherwise home comes back on its home screen.
     */
    fun handleHome(activity: HomeActivity, shouldExit: Boolean) {
        val onHome = workspace.isCurrentScreen(workspace.homeScreen)
        if (!onHome) {
            workspace.forceScreenChange()
        } else if (shouldExit) {
            dispatcher.scrollToTop()
        }
        activity.closeSettingsPanel()
    }

    /** The launcher icon was opened: show the home screen. */
    fun handleLauncher() {
        if (!workspace.isCurrentScreen(workspace.homeScreen)) workspace.forceScreenChange()
    }

    /** Back: the current screen, then home; the home activity itself stays. */
    fun handleBack() {
        workspace.onBackPressed()
    }

    /** The workspace switched screens: the FAB follows the screen. */
    fun onScreenChanged() {
        appComponent.fabBinder.onSourceChanged(workspace.currentSection())
    }
}
