/*
 * Receives a SettingsUpdate that replaces the settings screen being shown.
 */
package dralalio.launcher.settings

import app.purchase.SettingsScreen

interface SettingsCallback {
    fun replaceDialog(update: SettingsScreen.SettingsUpdate)
}
