package dralalio.launcher.weather

import java.util.Comparator

/**
 * Casts both arguments, so it only works on HourlyWeatherDataPoint items.
 */
class WeatherDataTimeComparator<T>: Comparator<T> {
    override fun compare(p0: T, p1: T): Int = ((p0 as HourlyWeatherDataPoint).timestamp).compareTo((p1 as HourlyWeatherDataPoint).timestamp)
}
