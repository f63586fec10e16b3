package dralalio.launcher.weather

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.dialog.LauncherDialog

// Fills in the weather preference dialog: title, hint, enable toggle and content layout.
internal class WeatherPrefDialogAction(private val weatherManager: WeatherManager) :
    (LauncherDialog.Builder) -> Unit {

    override fun invoke(builder: LauncherDialog.Builder) {
        builder.setMessageRes(R.string.pref_weather)
        builder.setCancelable()
        builder.message(R.string.weather_forecast_hint)
        // Read once here and shared by the toggle's starting state and the content setup below.
        val enabled = weatherManager.getWeatherEnabled()
        builder.setToggleWithCheck(weatherManager.app.locationCheck(), enabled) { checked: Boolean ->
            weatherManager.setWeatherEnabled(checked)
        }
        // Receives the enabled value read when the dialog was built, so the content reflects the
        // state at opening, not later toggle changes.
        builder.setContentLayout(R.layout.weather_dialog_content) { view: View ->
            weatherManager.setupDialogContent(view, enabled)
        }
    }
}
