/*
 * Keeps the weather settings in the component's preferences: whether weather is on, the unit
 * system, and a saved location made of latitude, longitude, place name and a flag for dynamic
 * mode. A location is set in one of two ways. In dynamic mode the app asks for the fine location
 * permission, reads the fused location provider and reverse-geocodes the result off the main
 * thread. In fixed mode a text dialog forward-geocodes what the user types and confirms the first
 * match. Sheets and dialogs are built by small function objects that call back into the manager,
 * and a latitude or longitude of -1 marks that no location is saved.
 */
package dralalio.launcher.weather

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Context
import android.content.IntentSender
import android.content.SharedPreferences
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.net.ConnectivityManager
import dralalio.launcher.R
import dralalio.launcher.core.ExtendedLauncherComponent
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.dialog.ConfirmationDialog
import dralalio.launcher.dialog.SelectionSheetModel
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.LocationHelper as LocationRequestFactory
import dralalio.launcher.util.SwitchCaseException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.material.textfield.TextInputEditText
import app.purchase.CrashReporter
import app.purchase.PermissionResult
import app.purchase.ThemingManager
import common.getPlaceName
import common.logError
import extensions.addDebouncedTextWatcher
import extensions.addressLine
import java.lang.ref.WeakReference
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Has no state of its own beyond app; every read goes through the component's preferences, and
 * every dialog goes through the component's dialog manager.
 */
class WeatherManager(val app: ExtendedLauncherComponent) {

    /**
     * Reads app.preferences on each access rather than caching it, so a nested builder that writes
     * through manager.preferences uses the same store.
     */
    val preferences: SharedPreferences
        get() = app.preferences

    private val context: Context
        get() = app.context

    private fun isWeatherEnabled(): Boolean {
        // Weather counts as enabled only when the preference is on and the user is pro.
        return preferences.getBoolean("dralalio.launcher.key.WEATHER_ENABLED", false) &&
                app.billingManager.proState.isPro
    }

    fun getWeatherEnabled(): Boolean = isWeatherEnabled()

    /** The tile's forecast, kept by the component's at-a-glance state. */
    val provider: WeatherProvider
        get() = LauncherApplication.getOrCreateComponent(context).helper.weather

    /**
     * Falls back to the locale default only while the key has never been written; for example, a
     * device in country US gives false and one in DE gives true.
     */
    fun useMetricUnits(): Boolean {
        return preferences.getBoolean("dralalio.launcher.key.USE_METRIC_UNITS", defaultUseMetric())
    }

    /**
     * Both coordinates default to -1; if either one is -1 the result is null, which is exactly
     * what clearLocation leaves behind.
     */
    fun getSavedLocation(): FloatPair? {
        val latitude = preferences.getFloat("dralalio.launcher.key.WEATHER_LOCATION_LAT", -1.0f)
        val longitude = preferences.getFloat("dralalio.launcher.key.WEATHER_LOCATION_LONG", -1.0f)
        // -1 marks a location that has not been set
        return if (latitude == -1.0f || longitude == -1.0f) {
            null
        } else {
            FloatPair(latitude, longitude)
        }
    }

    /**
     * apply() queues the write asynchronously, but later reads in this process already see the new
     * value.
     */
    fun setDynamicLocation(isDynamic: Boolean) {
        val editor = preferences.edit()
        editor.putBoolean("dralalio.launcher.key.WEATHER_LOCATION_IS_DYNAMIC", isDynamic)
        editor.apply()
    }

    /** Whether a place can be looked up now: the geocoder and the forecast need a network connection. */
    private fun isNetworkConnected(): Boolean {
        // activeNetworkInfo can be null when there is no network, and comparing with == true turns
        // that null into false.
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }

    /**
     * Checks run in order: with no network an error dialog is shown; a finishing activity gets
     * nothing; without a Geocoder a fixed place cannot be searched, so the dynamic permission flow
     * starts directly; otherwise the automatic/fixed sheet opens.
     */
    private fun openLocationChooser(activity: Activity) {
        val isConnected = isNetworkConnected()
        if (!isConnected) {
            app.dialogManager.show(builder = NetworkErrorLambda)
            return
        }

        if (activity.isFinishing) {
            return
        }

        if (!Geocoder.isPresent()) {
            chooseDynamicLocation(activity)
            return
        }

        // Passed as preselect, so the sheet marks the current mode only once a location has been
        // saved.
        val hasSavedLocation = getSavedLocation() != null
        val builder = ChooseLocationLambda(this, hasSavedLocation, activity)
        app.dialogManager.replaceDialog(SelectionSheetModel(app, builder))
    }

    /**
     * Runs on an IO dispatcher from the text dialog and asks for up to three matches, keeping
     * those with coordinates and a non-empty place name. A thrown exception returns null, which
     * the dialog reports as a network error; an empty list means no usable match.
     */
    private fun geocodeAddresses(query: String): List<Address>? {
        val geocoder = Geocoder(context, Locale.getDefault())
        return try {
            geocoder.getFromLocationName(query, 3).filter {
                it.hasLatitude() && it.hasLongitude() && !it.getPlaceName().isNullOrEmpty()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun showUnitsChooser() {
        val useMetric = useMetricUnits()
        app.dialogManager.replaceDialog(SelectionSheetModel(app, ChooseUnitsLambda(this, useMetric)))
    }

    /**
     * Only the country codes US, LR and MM default to imperial; any other code, including an empty
     * one, gives metric.
     */
    private fun defaultUseMetric(): Boolean {
        return Locale.getDefault().country !in arrayOf("US", "LR", "MM")
    }

    /**
     * Builds fixed sample tiles from Celsius values, converting them when imperial is chosen; for
     * example, 28 becomes 28 × 1.8 + 32 = 82.4 and is shown as "82°". Every type string here is
     * mapped in getIconResource, so no tile gets -1.
     */
    fun getPreviewItems(): List<WeatherProvider.WeatherPreview> {
        val useMetric = useMetricUnits()
        val codes = listOf(
            28f to "clear-day", 16f to "rain", 12f to "wind", 22f to "clear-night",
            26f to "partly-cloudy-day", -2f to "snow", 10f to "partly-cloudy-night",
            18f to "cloudy", 0f to "sleet", 3f to "fog"
        )
        return codes.map { (celsius, type) ->
            val temp = if (useMetric) celsius else celsiusToFahrenheit(celsius)
            WeatherProvider.WeatherPreview(formatTemperature(temp), getIconResource(type))
        }
    }

    fun shouldPromptLocation(): Boolean {
        return isWeatherEnabled() && !hasSavedLocation()
    }

    /**
     * Suspends because the place name comes from reverse geocoding on the IO dispatcher.
     */
    suspend fun onLocationChanged(location: Location) {
        applyLocation(location.latitude, location.longitude)
    }

    fun hasSavedLocation(): Boolean {
        return getSavedLocation() != null
    }

    fun showLocationSourceDialog() {
        app.dialogManager.show(builder = WeatherPrefDialogAction(this))
    }

    /**
     * Used only for fixed locations; dynamic mode is already false by the time this runs.
     */
    private fun applyAddress(address: Address) {
        saveLocation(
            address.latitude,
            address.longitude,
            placeName = address.getPlaceName()
        )
    }

    /**
     * Holds the activity weakly so the coroutine does not keep it alive while the permission
     * prompt is pending. The dynamic flag becomes true only on GRANTED, and only then is the
     * current location requested. DENIED_FOREVER shows the component's permission dialog with the
     * weather-location explanation, and any other result just leaves dynamic mode off.
     */
    private fun chooseDynamicLocation(activity: Activity) {
        val activityRef = WeakReference(activity)
        app.launch {
            val result = app.permissionManager.awaitPermission(ACCESS_FINE_LOCATION)
            setDynamicLocation(result == PermissionResult.GRANTED)
            when (result) {
                PermissionResult.GRANTED -> {
                    activityRef.get()?.let { requestCurrentLocation(it) }
                }
                PermissionResult.DENIED_FOREVER -> {
                    app.permissionChecks.showPermissionDialog(
                        app,
                        ACCESS_FINE_LOCATION,
                        R.string.dialog_permission_required_location_weather
                    )
                }
                else -> {}
            }
        }
    }

    private fun showLocationDialog(activity: Activity) {
        val builder = LocationDialogBuilder(this, activity)
        app.dialogManager.show(builder = builder)
    }

    /**
     * Preferences store floats, so the doubles are narrowed here and the coordinates lose some
     * precision.
     */
    private fun saveLocation(latitude: Double, longitude: Double, placeName: String?) {
        storeLocation(latitude.toFloat(), longitude.toFloat(), placeName)
    }

    /**
     * The name and both coordinates go into one editor so they are applied together. putString
     * with a null name removes the key, which getLocationSummary then reports as no location.
     */
    private fun storeLocation(latitude: Float, longitude: Float, placeName: String?) {
        val editor = app.preferences.edit()
        editor.putString("dralalio.launcher.key.WEATHER_LOCATION_NAME", placeName)
        editor.putFloat("dralalio.launcher.key.WEATHER_LOCATION_LAT", latitude)
        editor.putFloat("dralalio.launcher.key.WEATHER_LOCATION_LONG", longitude)
        editor.apply()
    }

    /**
     * reverseGeocode asserts it is off the main thread, so it runs inside
     * withContext(Dispatchers.IO). If no address is found, the coordinates are still saved with a
     * null name, and the summary then shows the "none" text.
     */
    private suspend fun applyLocation(latitude: Double, longitude: Double) {
        val placeName = withContext(Dispatchers.IO) {
            reverseGeocode(latitude, longitude)?.getPlaceName()
        }
        saveLocation(latitude, longitude, placeName)
    }

    /**
     * Returns null when no geocoder is present, when the lookup throws, or when it finds no match;
     * only the first of at most one result is used.
     */
    private fun reverseGeocode(latitude: Double, longitude: Double): Address? {
        LauncherUtil.assertNotMainThread()
        if (!Geocoder.isPresent()) {
            return null
        }
        val geocoder = Geocoder(context, Locale.getDefault())
        return try {
            geocoder.getFromLocation(latitude, longitude, 1).firstOrNull()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Writes the -1 markers and removes the place name in a single apply.
     */
    fun clearLocation() {
        storeLocation(-1.0f, -1.0f, null)
    }

    fun isDynamicLocation(): Boolean {
        return preferences.getBoolean("dralalio.launcher.key.WEATHER_LOCATION_IS_DYNAMIC", false)
    }

    /**
     * A missing name gives the "none" text. In dynamic mode the name is joined after the automatic
     * label using the concatenation_dot format; otherwise the bare name is returned.
     */
    fun getLocationSummary(): String {
        val ctx = app.context
        val placeName = preferences.getString("dralalio.launcher.key.WEATHER_LOCATION_NAME", null)
        return when {
            placeName == null -> {
                ctx.getString(R.string.pref_weather_location_summary_none)
            }
            preferences.getBoolean("dralalio.launcher.key.WEATHER_LOCATION_IS_DYNAMIC", false) -> {
                app.context.getString(
                    R.string.concatenation_dot,
                    ctx.getText(R.string.weather_location_automatic),
                    placeName
                )
            }
            else -> placeName
        }
    }

    /**
     * Opens the chooser for each activity the permission checks track, skipping any whose
     * reference has already been cleared.
     */
    fun showLocationChooser() {
        app.permissionChecks.forEachActivity { activityRef ->
            val activity = activityRef.get() ?: return@forEachActivity
            openLocationChooser(activity)
        }
    }

    /**
     * Location settings are checked before any fix is read. On success a coroutine fetches the
     * current location, and a null fix shows the unknown-error message instead of saving anything.
     * On failure the saved location is cleared first. A non-resolvable error shows the
     * unknown-error message, while a resolvable one starts the system resolution dialog under
     * request code 5403 unless showResolution is false. The failure listener is registered with
     * the activity, so it is tied to that activity's lifecycle.
     */
    fun requestCurrentLocation(activity: Activity, showResolution: Boolean = true) {
        val locationClient = LocationServices.getFusedLocationProviderClient(activity)
        val locationRequest = LocationRequestFactory.createLocationRequest()
        val settingsClient = LocationServices.getSettingsClient(activity)
        val settingsRequest = LocationSettingsRequest.Builder()
        settingsRequest.addLocationRequest(locationRequest)
        settingsClient.checkLocationSettings(settingsRequest.build())
            .addOnSuccessListener {
                app.launch {
                    val location = LocationRequestFactory.getCurrentLocation(locationClient, locationRequest)
                    if (location == null) {
                        CrashReporter.showUnknownError(context)
                        return@launch
                    }
                    onLocationChanged(location)
                }
            }
            .addOnFailureListener(activity) { e ->
                clearLocation()
                if (e !is ResolvableApiException) {
                    CrashReporter.showUnknownError(context)
                    return@addOnFailureListener
                }
                if (!showResolution) {
                    return@addOnFailureListener
                }
                // Ask the user to enable the required location settings
                try {
                    // A send failure is swallowed, and the saved location stays cleared.
                    e.startResolutionForResult(activity, 5403)
                } catch (ignored: IntentSender.SendIntentException) {
                }
            }
    }

    /**
     * The sheet "automatic / fixed"; preselect marks the current mode.
     */
    private class ChooseLocationLambda(
        private val manager: WeatherManager,
        private val preselect: Boolean,
        private val activity: Activity
    ) : (SelectionSheetModel<Boolean>.Builder) -> Unit {
        /**
         * Picking automatic defers the dynamic flag to the permission result. Picking fixed turns
         * dynamic mode off at once, before the address dialog opens.
         */
        override fun invoke(builder: SelectionSheetModel<Boolean>.Builder) = with(builder) {
            setTitle(R.string.dialog_weather_location_title)
            val dynamicLocation = manager.isDynamicLocation()
            addRadioButton(true, R.string.weather_location_automatic)
            addRadioButton(false, R.string.weather_location_fixed)
            if (preselect) {
                select(dynamicLocation)
            }
            onSingleSelectionComplete(collapse = true) { dynamic ->
                if (dynamic) {
                    manager.chooseDynamicLocation(activity)
                } else {
                    manager.setDynamicLocation(false)
                    manager.showLocationDialog(activity)
                }
            }
        }
    }

    private class ChooseUnitsLambda(
        private val manager: WeatherManager,
        private val metricUnits: Boolean
    ) : (SelectionSheetModel<Boolean>.Builder) -> Unit {
        /**
         * Preselects the current unit system and writes the preference only when the choice
         * differs from it, so confirming the same choice writes nothing.
         */
        override fun invoke(builder: SelectionSheetModel<Boolean>.Builder) = with(builder) {
            setTitle(R.string.pref_weather_units)
            addRadioButton(true, R.string.weather_unit_metric)
            addRadioButton(false, R.string.weather_unit_imperial)
            select(metricUnits)
            onSelectionComplete { selection ->
                // Exactly one unit system has to be chosen.
                require(selection.size == 1)
                val useMetric = selection.first()
                if (metricUnits != useMetric) {
                    val editor = manager.preferences.edit()
                    editor.putBoolean("dralalio.launcher.key.USE_METRIC_UNITS", useMetric)
                    editor.apply()
                }
            }
        }
    }

    private object NetworkErrorLambda : (ConfirmationDialog.Builder) -> Unit {
        /**
         * A static message with a single OK button; nothing is saved or retried here.
         */
        override fun invoke(builder: ConfirmationDialog.Builder) {
            builder.setMessageRes(R.string.dialog_weather_location_title)
            builder.setTitleResChecked(R.string.error_no_network)
            builder.setButtonResources(R.string.button_okay)
        }
    }

    private class LocationDialogBuilder(
        private val manager: WeatherManager,
        private val activity: Activity,
    ) : (ConfirmationDialog.Builder) -> Unit {
        /**
         * Cancel goes back to the automatic/fixed sheet. Each debounced edit geocodes the query on
         * IO within the dialog's scope. An empty query shows the no-results text without a lookup,
         * a null result shows the network error, and an empty list shows no results. A non-empty
         * list clears the error and takes the first match: if it has no address line it is saved
         * directly, otherwise a confirmation shows that line, OK saves it and cancel reopens this
         * dialog.
         */
        override fun invoke(builder: ConfirmationDialog.Builder) {
            builder.setMessageRes(R.string.weather_location_fixed)
            builder.setCancelButton { _, _ ->
                manager.openLocationChooser(activity)
            }
            builder.setCustomView(R.layout.dialog_content_text_input) { dialog, view ->
                val textInput = view.findViewById<TextInputEditText>(R.id.edit_text)
                dialog.showKeyboardFor(textInput)

                textInput.addDebouncedTextWatcher(2) {
                    val query = textInput.text?.toString().orEmpty()
                    dialog.launch {
                        val addresses = withContext(Dispatchers.IO) {
                            if (query.isEmpty()) emptyList() else manager.geocodeAddresses(query)
                        }

                        textInput.error = when {
                            query.isEmpty() ->
                                dialog.resources.getText(R.string.dialog_weather_location_no_results)

                            addresses == null ->
                                dialog.resources.getText(R.string.error_no_network)

                            addresses.isEmpty() ->
                                dialog.resources.getText(R.string.dialog_weather_location_no_results)

                            else -> null
                        }

                        if (!addresses.isNullOrEmpty()) {
                            val match = addresses.first()
                            val message = match.addressLine
                            if (message.isNullOrEmpty()) {
                                manager.applyAddress(match)
                            } else {
                                manager.app.dialogManager.showDialog {
                                    it.setMessageRes(R.string.weather_location_fixed)
                                    it.setTitleChecked(message)
                                    it.setButtonResources(R.string.button_okay) { _, _ ->
                                        manager.applyAddress(match)
                                    }
                                    it.setCancelButton { _, _ ->
                                        manager.showLocationDialog(activity)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    companion object {

        /**
         * Treats the input as a fraction and rounds it to the nearest ten percent: 0.34 gives 3.4,
         * which rounds to 3, giving "30%". 0.22 gives 20, which is under 25, so null is returned
         * and the chance is hidden. In practice only values of 30% and above are shown.
         */
        fun formatPrecipitation(precipitation: Float): String? {
            val chance = ((precipitation * 10).roundToInt()) * 10
            return if (chance < 25) null else "$chance%"
        }

        /**
         * partly-cloudy-night is drawn with the clear-day icon; every other name goes through
         * getIconResource unchanged.
         */
        fun normalizeIcon(icon: String): Int {
            return if (icon == "partly-cloudy-night") {
                getIconResource("clear-day")
            } else {
                getIconResource(icon)
            }
        }

        /**
         * For example, -2 gives 28.4 and 0 gives 32.
         */
        fun celsiusToFahrenheit(celsius: Float): Float {
            return celsius * 1.8f + 32.0f
        }

        /**
         * roundToInt rounds half up, so 22.5 gives "23°" and -2.5 gives "-2°".
         */
        fun formatTemperature(temp: Float): String {
            return "${temp.roundToInt()}°"
        }

        /**
         * Night mode picks weatherLight and day mode picks weatherDark.
         */
        fun themeResFor(context: Context) = when (with(ThemingManager) { context.isNightMode() }) {
            true -> R.style.weatherLight
            false -> R.style.weatherDark
        }

        /**
         * An unknown name is logged as a switch-case error, and -1 is returned, which is not a
         * valid drawable id.
         */
        fun getIconResource(icon: String): Int {
            return when (icon) {
                "rain" -> R.drawable.ic_rain
                "sleet" -> R.drawable.ic_weather_sleet
                "snow" -> R.drawable.ic_weather_snow
                "fog" -> R.drawable.ic_weather_fog
                "wind" -> R.drawable.ic_weather_windy
                "cloudy" -> R.drawable.ic_weather_cloudy
                "partly-cloudy-day" -> R.drawable.ic_weather_partly_cloudy
                "partly-cloudy-night" -> R.drawable.ic_weather_partly_cloudy_night
                "clear-day" -> R.drawable.ic_weather_clear
                "clear-night" -> R.drawable.ic_weather_clear_night
                else -> {
                    logError(SwitchCaseException(icon))
                    return -1
                }
            }
        }
    }
}

// Fills in the weather preference dialog: title, hint, enable toggle and content layout.
class WeatherPrefDialogAction(val manager: WeatherManager) :
    (ConfirmationDialog.Builder) -> Unit {

    /**
     * Reads the enabled state once and passes that same value to both the toggle and the view
     * binder, so the two start in agreement. The billing manager is handed along with the toggle.
     */
    override fun invoke(builder: ConfirmationDialog.Builder) {
        builder.setMessageRes(R.string.pref_weather)
        builder.setCancelable()
        builder.setTitleResChecked(R.string.weather_forecast_hint)
        val enabled = manager.getWeatherEnabled()
        builder.setToggleWithCheck(manager.app.billingManager, enabled, WeatherEnabledSetter(this))
        builder.setCustomView(R.layout.weather_dialog_content, WeatherViewBinder(this, enabled))
    }
}
