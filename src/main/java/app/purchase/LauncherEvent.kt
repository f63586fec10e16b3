package app.purchase

import dralalio.launcher.ui.HomeActivity

/**
 * A one-off request to the home activity (WorkspacePresenter.callbacks), e.g. from a plug-in.
 */
interface LauncherEvent {
    fun handle(activity: HomeActivity)
}
