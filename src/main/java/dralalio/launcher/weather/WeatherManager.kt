package dralalio.launcher.weather

import android.app.Activity
import android.content.SharedPreferences
import android.location.Address
import dralalio.launcher.R
import dralalio.launcher.dialog.MessageDialog
import dralalio.launcher.dialog.SelectionSheetModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WeatherManager(
	private val preferences: SharedPreferences,
	private val scope: CoroutineScope,
	private val findAddresses: (String) -> List<Address>
) {
	var dynamicLocation: Boolean = false

	private var fixedLocation: Address? = null

	fun chooseLocation(activity: Activity, preselect: Boolean = false) {
		SelectionSheetModel.show<Boolean>(activity) {
			title(R.string.dialog_weather_location_title)
			item(true, R.string.weather_location_automatic)
			item(false, R.string.weather_location_fixed)
			if (preselect) {
				// Without preselect the sheet opens with nothing marked.
				select(dynamicLocation)
			}
			onSingleSelected(closeOnSelect = true) { dynamic ->
				dynamicLocation = dynamic
				if (dynamic) {
					useDynamicLocation(activity)
				} else {
					chooseFixedLocation(activity)
				}
			}
		}
	}

	private fun useDynamicLocation(activity: Activity) {
		// Clearing the fixed address means switching back to a fixed location always requires a
		// new query.
		fixedLocation = null
	}

	private fun chooseFixedLocation(activity: Activity) {
		MessageDialog.show(activity) {
			title(R.string.dialog_weather_location_title)
			textInput { query ->
				scope.launch {
					// The lookup blocks, so it runs off the main thread.
					val addresses = withContext(Dispatchers.IO) { lookupAddresses(query) }
					// An empty result offers going back to the mode choice or retrying the query;
					// nothing is stored, so fixedLocation keeps its previous value.
					if (addresses.isEmpty()) {
						MessageDialog.show(activity) {
							negativeButton(R.string.button_back) { _, _ -> chooseLocation(activity) }
							positiveButton(R.string.button_retry) { _, _ -> chooseFixedLocation(activity) }
						}
					} else {
						// Only the first match is kept; any other candidates are dropped without
						// asking.
						fixedLocation = addresses.first()
					}
				}
			}
		}
	}

	private fun lookupAddresses(query: String): List<Address> = findAddresses(query)

	fun showNetworkError(activity: Activity) {
		MessageDialog.show(activity) {
			title(R.string.dialog_weather_location_title)
			message(R.string.error_no_network)
			positiveButton(R.string.button_okay)
		}
	}

	fun chooseUnits(activity: Activity, metricUnits: Boolean) {
		SelectionSheetModel.show<Boolean>(activity) {
			title(R.string.pref_weather_units)
			item(true, R.string.weather_unit_metric)
			item(false, R.string.weather_unit_imperial)
			select(metricUnits)
			onMultipleSelected { selection ->
				// Exactly one unit system has to be chosen.
				require(selection.size == 1)
				val useMetric = selection.first()
				// Preferences are written only when the choice differs from the value passed in,
				// so reselecting the current system leaves them untouched.
				if (metricUnits != useMetric) {
					val editor = preferences.edit()
					editor.putBoolean("dralalio.launcher.key.USE_METRIC_UNITS", useMetric)
					editor.apply()
				}
			}
		}
	}
}
