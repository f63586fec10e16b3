/*
 * Lets a dialog host expose the shared settings view model.
 */
package dralalio.launcher.settings

import dralalio.launcher.dialog.DialogHost

interface SettingsViewModelProvider : DialogHost {
    val viewModel: SettingsViewModel
}
