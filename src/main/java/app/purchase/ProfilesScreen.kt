package app.purchase

import dralalio.launcher.core.AppComponent

/**
 * The screen behind the profile picker; leaving it cancels the automation app's edit.
 */
class ProfilesScreen(core: AppComponent) : Section(core, ItemOrigin.CONTEXTUAL_APP_SELECTION) {
    override fun onBackPressed(): Boolean {
        appComponent().settings.callbacks.setValue(LocaleResultAction())
        return true
    }
}
