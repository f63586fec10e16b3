package app.purchase

import android.Manifest
import androidx.core.content.edit
import dralalio.launcher.R
import dralalio.launcher.core.ExtendedLauncherComponent
import dralalio.launcher.dialog.ConfirmationDialog
import dralalio.launcher.weather.WeatherProvider
import kotlinx.coroutines.launch

/**
 * The combined onboarding of the at-a-glance tile: calendar events (asking for the calendar
 * permission when it is missing) and, when [weather] is given, the weather. "Okay" enables them and
 * marks the calendar onboarding step (2) done; the dialog is handed to [show].
 */
class MultiFeatureOnboarding(
    host: ExtendedLauncherComponent,
    manager: CalendarManager,
    weather: WeatherProvider?,
    hasCalendar: Boolean,
    show: (ConfirmationDialog) -> Unit,
) {
    init {
        show(ConfirmationDialog(host.context, true) {
            setMessageRes(R.string.calendar_dialog_title)
            setTitleResChecked(R.string.pref_calendar_home_events_explanation)
            setButtonResources(R.string.button_okay, R.string.button_not_now) { dialog, _ ->
                dialog.launch {
                    val granted = hasCalendar || host.permissionManager
                        .awaitPermission(Manifest.permission.READ_CALENDAR) == PermissionResult.GRANTED
                    host.preferences.edit {
                        putBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", granted)
                        if (weather != null) putBoolean("dralalio.launcher.key.WEATHER_ENABLED", true)
                    }
                    host.onboarding.addFlag(2L)
                    if (!granted) manager.requestCalendarPermission()
                    dialog.dismiss()
                }
            }
        })
    }
}
