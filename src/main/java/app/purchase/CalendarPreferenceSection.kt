/*
 * Builds the calendar settings subscreen with a date switch, an events entry and a filter entry,
 * where the two entries hand their clicks to host.calendarManager. The events entry's summary
 * mirrors a stored boolean flag. That summary is set once when the screen is built and again from
 * onSharedPreferenceChanged whenever the flag's key changes. buildScreen must run first, because
 * it assigns the entry that updateSummary writes to.
 */
package app.purchase

import android.content.SharedPreferences
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import de.Maxr1998.modernpreferences.Preference
import de.Maxr1998.modernpreferences.PreferenceScreen
import de.Maxr1998.modernpreferences.helpers.onClick
import de.Maxr1998.modernpreferences.helpers.pref
import de.Maxr1998.modernpreferences.helpers.subScreen
import de.Maxr1998.modernpreferences.helpers.switch

class CalendarPreferenceSection(component: AppComponent) :
    BaseSettingsScreen(component, "KEY_SCREEN_CALENDAR") {
    /**
     * Assigned only inside buildScreen, so updateSummary must not run before that.
     */
    private lateinit var eventsPreference: Preference
    private val resources get() = context.resources

    /** An entry that runs an action when clicked. */
    private fun PreferenceScreen.Appendable.action(key: String, block: Preference.() -> Unit) = pref(key, block)

    private fun updateSummary() {
        // A missing key reads as false, so the entry shows the disabled state until the flag is
        // stored.
        val eventsEnabled = preferences.getBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", false)

        eventsPreference.summaryRes = if (eventsEnabled) R.string.state_enabled else R.string.state_disabled
        eventsPreference.notifyChanged()
    }

    override val screenKey: String? = null

    override fun buildScreen(parent: PreferenceScreen.Builder): PreferenceScreen {
        return parent.subScreen(key) {
            titleRes = R.string.pref_home_widget_calendar
            // The summary joins the two titles through the concatenation_comma format string.
            summary = resources.getString(
                R.string.concatenation_comma,
                resources.getString(R.string.pref_calendar_home_events),
                resources.getString(R.string.pref_show_date)
            )
            iconRes = R.drawable.ic_calendar_24dp

            switch("dralalio.launcher.key.SHOW_CALENDAR") {
                titleRes = R.string.pref_show_date
                summaryRes = R.string.pref_calendar_agenda_launch_tip_short
                defaultValue = true
            }

            eventsPreference = action("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED") {
                titleRes = R.string.pref_calendar_home_events
                iconRes = R.drawable.ic_event_24dp
                onClick {
                    host.calendarManager.refreshCalendarTile()
                    false
                }
            }

            action("KEY_CALENDAR_FILTER") {
                titleRes = R.string.pref_calendar_filter
                iconRes = R.drawable.ic_filter_alt_24dp
                // Clicking the filter entry opens the calendar filter
                onClick {
                    host.calendarManager.showCalendarFilterSelection()
                    false
                }
            }

            // Runs after eventsPreference is assigned, so the first summary matches the stored
            // flag.
            updateSummary()
        }
    }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        // Only the events flag refreshes the summary; any other key is ignored.
        when(key) {
            "dralalio.launcher.key.CALENDAR_EVENTS_ENABLED" -> updateSummary()
        }
    }
}
