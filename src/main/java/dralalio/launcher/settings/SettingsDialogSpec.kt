/*
 * Dialog spec that owns a SettingsRepository built from the app component. Its presenter is a
 * SettingsDialog, which takes its adapter from this spec's repository.
 */
package dralalio.launcher.settings

import app.purchase.SettingsRepository
import dralalio.launcher.core.AppComponent
import dralalio.launcher.dialog.DialogBase
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.DialogPresenter

class SettingsDialogSpec(component: AppComponent) : DialogBase() {

    val settings = SettingsRepository(component)

    override fun createPresenter(host: DialogHost): DialogPresenter<out DialogBase> {
        return SettingsDialog(host, this)
    }
}
