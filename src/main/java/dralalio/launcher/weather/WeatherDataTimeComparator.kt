/*
 * Orders hourly points by ascending timestamp, casting both arguments to HourlyWeatherDataPoint.
 */
package dralalio.launcher.weather

import java.util.Comparator

class WeatherDataTimeComparator<T>: Comparator<T> {
    override fun compare(left: T, right: T): Int = ((left as HourlyWeatherDataPoint).timestamp).compareTo((right as HourlyWeatherDataPoint).timestamp)
}
