package dralalio.launcher.weather

import app.purchase.HttpRequest
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.ServerConnectionException

class WeatherProvider {

    // Keeps retrying only on connection errors, any other exception is rethrown.
    private object ServerConnectionFilter : (Exception) -> Boolean {
        override fun invoke(error: Exception): Boolean = when (error) {
            is ServerConnectionException -> error.isConnectionError
            else -> throw error
        }
    }

    private suspend fun connectToServer(location: FloatPair) {
        // Retries up to 10 times, backing off from 2 s to at most 10 min (600000 ms); the filter
        // rethrows any non-connection error, so only a null result reaches the code below.
        val newData = LauncherUtil.retryExponentialBackoff(10, 2000L, 600000L, ServerConnectionFilter) { calculateNewWeather(location) }
        LauncherUtil.assertNotMainThread()

        val time = System.currentTimeMillis()
        // The next location check is scheduled 2 h (7200000 ms) ahead whether or not new data
        // arrived.
        setNextLocationCheck(time + 7200000)

        if (newData != null) {
            setWeather(newData)
        } else if (weather?.let { time > it.creationTimestamp + 43200000 } == true) {
            setWeather(null)
        }
    }

    private suspend fun calculateNewWeather(location: FloatPair): WeatherData? {
        val container = getAppContainer()

        // Without an auth token no request is made and the result is null.
        val token = container.networkClient.getAuthToken() ?: return null
        val request = HttpRequest.Builder()
                .url("https://api-host.example/api/weather?lat=${location.first}&long=${location.second}&lang=en")
                .header("Authorization", "Bearer $token")
                .build()
        return container.networkClient.execute(request) { jsonData ->
            // Only cache the response once it parses.
            val parsed = parseWeatherFor(jsonData, now = System.currentTimeMillis())
            if (parsed != null) {
                writeCacheFor(jsonData)
            }
            parsed
        }
    }
}
