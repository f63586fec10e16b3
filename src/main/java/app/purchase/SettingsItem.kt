package app.purchase

import de.Maxr1998.modernpreferences.PreferenceScreen
import dralalio.launcher.settings.SettingsViewModelProvider

/**
 * One settings screen model: the root (SettingsRepository) or a child screen (BaseSettingsScreen).
 */
interface SettingsItem {

    /** Analytics key logged when the screen opens; null for none. */
    fun key(): String?

    fun buildScreen(builder: PreferenceScreen.Builder): PreferenceScreen

    /** The child screen model whose preference screen has [key], if any. */
    fun findItem(key: String): SettingsItem? = null

    /** The view of this screen inside the settings activity. */
    fun createScreen(provider: SettingsViewModelProvider, update: SettingsScreen.SettingsUpdate): SettingsScreen =
        SettingsScreen(provider, update)
}
