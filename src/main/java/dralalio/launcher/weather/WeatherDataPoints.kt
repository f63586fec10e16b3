package dralalio.launcher.weather

import kotlinx.serialization.Serializable

/** One hour of the forecast: timestamp in ms, icon name, temperature (°C) and chance of precipitation (0..1). */
@Serializable
class HourlyWeatherDataPoint(
    val timestamp: Long,
    val icon: String? = null,
    var temperature: Float,
    val precipitation: Float = 0f
)

/** One day of the forecast, temperatures in °C. */
@Serializable
class DailyWeatherDataPoint(
    val timestamp: Long,
    val icon: String? = null,
    var minTemperature: Float,
    var maxTemperature: Float
)

@Serializable
class WeatherDataPointCollection<T>(val points: List<T> = emptyList())
