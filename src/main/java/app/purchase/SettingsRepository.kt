package app.purchase

import b.LookSettingsScreenModel
import de.Maxr1998.modernpreferences.PreferenceScreen
import de.Maxr1998.modernpreferences.PreferencesAdapter
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent

/**
 * The root settings screen: one entry per child screen (Look, Features, Calendar, Community).
 */
class SettingsRepository(private val component: AppComponent) : SettingsItem {

    val children: List<BaseSettingsScreen> = listOf(
        LookSettingsScreenModel(component),
        FeaturesPreferenceScreen(component),
        CalendarPreferenceSection(component),
        CommunityScreen(component)
    )

    override fun key(): String? = null

    override fun buildScreen(builder: PreferenceScreen.Builder): PreferenceScreen {
        builder.titleRes = R.string.settings_title
        // Each child builds its sub-screen and adds it to the root builder itself.
        for (child in children) child.buildScreen(builder)
        return builder.build()
    }

    override fun findItem(key: String): SettingsItem? = children.firstOrNull { it.key == key }

    /** The settings list for the in-launcher sheet. */
    fun getAdapter(): PreferencesAdapter =
        PreferencesAdapter(buildScreen(PreferenceScreen.Builder(component.context)))

    fun dispose() {
        for (child in children) child.release()
    }
}
