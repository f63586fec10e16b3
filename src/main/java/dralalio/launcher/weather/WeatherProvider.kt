package dralalio.launcher.weather

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.location.Location
import app.purchase.Channel
import app.purchase.ContextColors
import app.purchase.CrashReporter
import app.purchase.EventTickListener
import app.purchase.EventUpdateCallback
import app.purchase.FeatureFlags
import app.purchase.HomeActionDispatcher
import app.purchase.OnboardingDialog
import app.purchase.PermissionChecks
import common.TintedDrawable
import common.logError
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.ServerConnectionException
import dralalio.launcher.util.LocationHelper
import dralalio.launcher.util.UrlOpener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import java.io.File
import java.util.Locale
import okhttp3.Request as HttpRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WeatherProvider(private val listener: EventUpdateCallback, val appContainer: AppComponent)
    : HomeActionDispatcher.Listener, PermissionChecks.PermissionRequirement,
        SharedPreferences.OnSharedPreferenceChangeListener, EventTickListener {

    private val context: Context = appContainer.context
    private val previewCache = appContainer.weather

    private var preview: WeatherPreview? = null
    private var nextRefreshTime: Long = 0
    private var refreshJob: Job? = null

    private var pageIndex = 0
    private var lastLocation: FloatPair? = null
    private var nextLocationCheck: Long = 0

    var weatherData: WeatherData? = null
        set(value) {
            field = value
            // Assigning data always republishes the preview summarised for the current time,
            // including null when the data is cleared.
            setPreview(value?.summaryAt(System.currentTimeMillis()))
        }

    init {
        // Load the cached forecast first, then start listening for ticks and preference changes
        appContainer.launch {
            if (!FeatureFlags.isWeatherCacheDisabled) {
                val data = withContext(Dispatchers.IO) {
                    readCachedWeather()
                }
                if (data != null) {
                    weatherData = data
                }
            }
            // With no cached forecast the check time is 0, so the first updateFromTime triggers a
            // refresh. A cached forecast postpones it to two hours after the forecast was created.
            nextLocationCheck = weatherData?.let { it.createdTimestamp + LOCATION_RECALC_MS } ?: 0L
            // Observers are registered only after the cache read finishes. This way a tick cannot
            // start a refresh before the cached forecast and nextLocationCheck are set.
            appContainer.backupManager.addListener(this@WeatherProvider)
            appContainer.backupManager.dispatcher.addListener(this@WeatherProvider)
            appContainer.preferences.registerOnSharedPreferenceChangeListener(this@WeatherProvider)
            updateFromTime(System.currentTimeMillis())
        }
    }

    fun getPreview(): WeatherPreview? {
        if (!FeatureFlags.isDynamicPreviewEnabled) {
            return preview
        }

        return currentPreview
    }

    fun showNextPreview() {
        pageIndex++
        listener.onPreviewChanged()
    }

    fun reloadCache() {
        appContainer.launch {
            val data = withContext(Dispatchers.IO) {
                readCachedWeather()
            }
            if (data != null) {
                weatherData = data
            }
        }
    }

    private fun clearCache() {
        // The data is cleared at once so the preview empties immediately. The file is then deleted
        // off the main thread before refetching, so a reload cannot pick up the old file.
        weatherData = null

        appContainer.launch {
            withContext(Dispatchers.IO) {
                File(context.cacheDir, "weather").delete()
            }
            refreshForecast()
        }
    }

    private fun updateFromTime(timestamp: Long) {
        // The preview is rebuilt once every REFRESH_PERIOD_MS (15 minutes). With nextRefreshTime
        // at 0, the first tick always rebuilds it.
        if (timestamp > nextRefreshTime) {
            nextRefreshTime = timestamp + REFRESH_PERIOD_MS
            setPreview(weatherData?.summaryAt(timestamp))
        }

        // A location refresh starts only when the location check time has passed and no refresh is
        // already running. Otherwise every tick would cancel and restart the running job.
        if (timestamp > nextLocationCheck && refreshJob?.isActive != true) {
            refreshForecast()
        }
    }

    private val currentPreview: WeatherPreview
        get() = previewCache.getPreviewItems()[pageIndex % previewCache.getPreviewItems().size]

    private fun readCachedWeather(): WeatherData? {
        val file = File(context.cacheDir, "weather")
        var cacheData: WeatherData? = null
        if (file.exists()) {
            val lastModified = file.lastModified()
            val currentTime = System.currentTimeMillis()
            // A cache file older than CACHE_LIFE_MS (12 hours) is deleted and treated as absent
            // rather than parsed.
            if (currentTime > lastModified + CACHE_LIFE_MS) {
                file.delete()
            } else {
                try {
                    val contents = file.bufferedReader().use { it.readText() }
                    // The file's modification time becomes the forecast's creation time, so a
                    // reloaded cache keeps its original age.
                    cacheData = parseWeather(contents, lastModified)
                } catch (e: Exception) {
                    // Don't crash!
                    CrashReporter.logException(e)
                }
            }
        }

        return cacheData
    }

    private fun writeCache(serialized: String) {
        val file = File(context.cacheDir, "weather")
        try {
            file.bufferedWriter().use { it.write(serialized) }
        } catch (e: Exception) {
            CrashReporter.logException(e)
        }
    }

    private fun refreshForecast() {
        if (appContainer.taskSwitcher.isEnabled) {
            return
        }

        val savedLocation = previewCache.getSavedLocation()
        if (savedLocation == null) {
            requestLocationEntry()
            return
        }
        // Weather off or not pro: the server is not asked.
        if (!previewCache.getWeatherEnabled()) {
            return
        }

        // Any running refresh is cancelled before a new one starts, so an older result cannot
        // overwrite a newer one.
        refreshJob?.cancel()
        refreshJob = appContainer.launch {
            val newData = calculateNewWeather(savedLocation)
            // A failed fetch keeps the old data; connectToServer has already put the next check
            // two hours ahead.
            if (newData != null) {
                weatherData = newData
                nextLocationCheck = newData.createdTimestamp + LOCATION_RECALC_MS
            }
        }
    }

    fun stop() {
        refreshJob?.cancel()
        requestLocationEntry()

        appContainer.backupManager.removeListener(this)
        appContainer.backupManager.dispatcher.removeListener(this)
        appContainer.preferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    private fun requestLocationEntry() {
        appContainer.stateStore.notifyChannel(Channel.ENTER_LOCATION, this)
    }

    fun openForecastPage() {
        val savedLocation = previewCache.getSavedLocation()
        if (savedLocation == null) {
            CrashReporter.showUnknownError(context)
            return
        }

        val unitType = if (previewCache.useMetricUnits()) "ca12" else "us12"
        val language = Locale.getDefault().language

        val url = String.format("https://darksky.net/forecast/%s,%s/%s/%s", savedLocation.first, savedLocation.second, unitType, language)
        UrlOpener.openUrl(context, url)
    }

    private suspend fun calculateNewWeather(savedLocation: FloatPair): WeatherData? {
        appContainer.entitlements.awaitReady()

        // The location lookup blocks, so it runs off the main thread.
        val locationResult = if (previewCache.isDynamicLocation()) withContext(Dispatchers.IO) { getLocationIfTravelled(savedLocation) } else null
        val effectiveLocation = if (locationResult != null) {
            FloatPair(locationResult.latitude.toFloat(), locationResult.longitude.toFloat())
        } else {
            savedLocation
        }

        val newData = withContext(Dispatchers.IO) {
            connectToServer(effectiveLocation)
        }
        // This records the location actually queried, which may be the travel location. The
        // preference listener compares the saved location against it to decide whether the cache
        // is stale.
        lastLocation = effectiveLocation

        // The travel location is persisted only when the fetch succeeded with a freshly obtained
        // location.
        if (newData != null && locationResult != null) {
            previewCache.onLocationChanged(locationResult)
        }
        return newData
    }

    // Keeps retrying only on connection errors, any other exception is rethrown.
    private object ServerConnectionFilter : (Exception) -> Boolean {
        override fun invoke(error: Exception): Boolean = when (error) {
            is ServerConnectionException -> error.isConnectionError
            else -> throw error
        }
    }

    private suspend fun connectToServer(location: FloatPair): WeatherData? {
        // Retries up to 10 times, backing off from 2 s to at most 10 min (600000 ms); the filter
        // rethrows any non-connection error, so only a null result reaches the code below.
        val newData = LauncherUtil.retryExponentialBackoff(10, 2000L, 600000L, ServerConnectionFilter) {
            fetchWeather(location) ?: throw ServerConnectionException(false)
        }
        LauncherUtil.assertNotMainThread()

        val time = System.currentTimeMillis()
        // The next location check is scheduled 2 h (7200000 ms) ahead whether or not new data
        // arrived.
        nextLocationCheck = time + 7200000

        if (newData == null && weatherData?.let { time > it.createdTimestamp + 43200000 } == true) {
            withContext(Dispatchers.Main) { weatherData = null }
        }
        return newData
    }

    private suspend fun fetchWeather(location: FloatPair): WeatherData? {
        val container = appContainer

        // Without an auth token no request is made and the result is null.
        val token = container.networkClient.getAuthToken() ?: return null
        val request = HttpRequest.Builder()
                .url("${container.networkClient.baseUrl}/api/weather?lat=${location.first}&long=${location.second}&lang=en")
                .header("Authorization", "Bearer $token")
                .build()
        return container.networkClient.execute(request) { jsonData ->
            // Only cache the response once it parses.
            val parsed = parseWeather(jsonData, System.currentTimeMillis())
            if (parsed != null) {
                writeCache(jsonData)
            }
            parsed
        }
    }

    // Returns the current location only if it is 100km+ away from the saved location
    private suspend fun getLocationIfTravelled(savedLocation: FloatPair): Location? {
        val location = requestCurrentLocationSilently(context)
        if (location != null) {
            val dist = FloatArray(1)
            Location.distanceBetween(savedLocation.first.toDouble(), savedLocation.second.toDouble(),
                    location.latitude, location.longitude, dist)
            // Distances under 100000 metres (100 km) count as not travelled, so the saved location
            // is used.
            if (dist[0] < 100000) {
                return null
            }
            return location
        }
        return null
    }

    // Returns a recent last-known or freshly requested location.
    // @return null if Play Services are unavailable or no recent location is found
    private suspend fun requestCurrentLocationSilently(context: Context): Location? {
        // This blocks on location lookups, so it must not run on the main thread.
        LauncherUtil.assertNotMainThread()

        if (!LocationHelper.isAvailable(context)) {
            return null
        }

        val client = LocationServices.getFusedLocationProviderClient(context)
        val cachedResult = LocationHelper.getLastLocation(client)
        // A last-known fix is accepted only if it is at most LOCATION_RECALC_MS (2 hours) old.
        // Otherwise a single fresh update is requested under the same age limit.
        if (cachedResult != null && cachedResult.time >= System.currentTimeMillis() - LOCATION_RECALC_MS) {
            return cachedResult
        }

        val request: LocationRequest = LocationHelper.createLocationRequest()
        val immediateLocation = LocationHelper.requestSingleUpdate(client, request)
        if (immediateLocation != null && immediateLocation.time >= System.currentTimeMillis() - LOCATION_RECALC_MS) {
            return immediateLocation
        }

        return null
    }

    private fun parseWeather(json: String, timestamp: Long): WeatherData? {
        return try {
            val weather = appContainer.dispatcher.decodeFromString(WeatherData.serializer(), json)
            weather.setCreatedTimestamp(previewCache.useMetricUnits(), timestamp)
            weather
        } catch (e: Exception) {
            e.logError()
            null
        }
    }

    override fun onRefresh() {}

    override fun onTick(timestamp: Long) {
        updateFromTime(timestamp)
    }

    override fun isEnabled(channel: Channel): Boolean {
        // This listener only handles the ENTER_LOCATION channel; any other channel fails the
        // requirement.
        require(channel == Channel.ENTER_LOCATION)

        return previewCache.shouldPromptLocation()
    }

    override fun createStep(channel: Channel, listener: OnboardingDialog.DialogListener): OnboardingDialog {
        require(channel == Channel.ENTER_LOCATION)

        return OnboardingDialog(listener, R.string.weather_enter_location,
                icon = R.drawable.ic_location_on_24dp,
                onButtonClick = { _, _ ->
                    previewCache.observeActivity()
                })
    }

    override fun onRequestResult(activity: Activity, requestCode: Int, permission: String, granted: Boolean): Boolean {
        return false
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Results for other request codes are left for other listeners by returning false.
        if (requestCode != 5403) {
            return false
        }

        previewCache.requestCurrentLocation(activity, false)
        return true
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        when (key) {
            "dralalio.launcher.key.USE_METRIC_UNITS" -> reloadCache()
            // Turned off, the tile drops the forecast; turned on, it is fetched.
            "dralalio.launcher.key.WEATHER_ENABLED" -> {
                listener.onPreviewChanged()
                refreshForecast()
            }
            "dralalio.launcher.key.WEATHER_LOCATION_LONG" -> {
                val savedLocation = previewCache.getSavedLocation()
                // A change in the location preference clears the cache only when it differs from
                // the location last fetched. Writes of the same value leave the cache in place.
                if (savedLocation != lastLocation) {
                    clearCache()
                    requestLocationEntry()
                }
            }
        }
    }

    // Called whenever the weather data changes or the refresh period has elapsed
    private fun setPreview(preview: WeatherPreview?) {
        this.preview = preview
        // Any preview update, not only a timed one, pushes the next rebuild a full period ahead.
        nextRefreshTime = System.currentTimeMillis() + REFRESH_PERIOD_MS
        listener.onPreviewChanged()
    }

    class WeatherPreview (
            val displayTemperature: CharSequence?,
            private val iconRes: Int?
    ) {

        fun loadIcon(context: Context): Drawable? {
            // A null or 0 resource id means there is no icon.
            return if (iconRes != null && iconRes != 0) ContextColors.getDrawable(context, iconRes) else null
        }

        fun createIcon(context: Context): Drawable? {
            val icon = loadIcon(context)
            return if (icon != null) {
                val wrapper = TintedDrawable(icon)
                wrapper.applyTint(context)
                // The tinted icon is drawn at 70% opacity.
                wrapper.setAlphaFraction(0.7f)
                wrapper
            } else {
                null
            }
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is WeatherPreview) return false

            if (displayTemperature != other.displayTemperature) return false
            if (iconRes != other.iconRes) return false

            return true
        }

        override fun hashCode(): Int {
            var result = displayTemperature?.hashCode() ?: 0
            // This matches equals: a null iconRes hashes as 0, and the hash combines both fields.
            result = 31 * result + (iconRes ?: 0)
            return result
        }

        override fun toString(): String {
            return "WeatherPreview(displayTemperature=$displayTemperature, iconRes=$iconRes)"
        }
    }

    companion object {
        /**
         * 900000 ms is 15 minutes, 43200000 ms is 12 hours, and 7200000 ms is 2 hours.
         */
        private const val REFRESH_PERIOD_MS = 900000L
        private const val CACHE_LIFE_MS = 43200000L
        private const val LOCATION_RECALC_MS = 7200000L
    }
}
