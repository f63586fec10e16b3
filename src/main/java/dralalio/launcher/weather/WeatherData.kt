/*
 * Holds a serializable forecast of current, hourly and daily points and answers what the weather
 * is at a given time. The current and hourly points are merged into one time-sorted list. hourlyAt
 * walks that list to find the points on either side of a time, interpolate blends them, and
 * summaryAt formats the result for display. setCreatedTimestamp converts temperatures to
 * Fahrenheit for imperial data.
 */
package dralalio.launcher.weather

import dralalio.launcher.util.TimeUtils
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
class WeatherData(
    private val currently: HourlyWeatherDataPoint,
    val hourly: WeatherDataPointCollection<HourlyWeatherDataPoint> = WeatherDataPointCollection(),
    val daily: WeatherDataPointCollection<DailyWeatherDataPoint> = WeatherDataPointCollection(),
    @Transient var createdTimestamp: Long = 0
) {

    /**
     * Merges the current point with the hourly ones in ascending time order; sorting is skipped
     * when only the current point is present.
     */
    private val currentAndHourlyWeather = ArrayList<HourlyWeatherDataPoint>(hourly.points.size + 1)
        .also {
            it.add(currently)
            it.addAll(hourly.points)
            if (it.size > 1) {
                it.sortWith(WeatherDataTimeComparator())
            }
        }

    // Only answers for up to 12 hours after the current point and up to an hour past the last hourly point
    fun hourlyAt(time: Long): HourlyWeatherDataPoint? {
        if(time > currently.timestamp + 12 * 60 * 60 * 1000) {
            return null
        }
        if (currentAndHourlyWeather.isEmpty() || time > currentAndHourlyWeather.last().timestamp + 60 * 60 * 1000) {
            return null
        }
        var before: HourlyWeatherDataPoint? = null
        // The first point later than time becomes pointAfter; if that is the very first point,
        // before is still null and the point is returned unchanged. A time equal to a point's
        // timestamp pairs that point as pointBefore.
        for (after in currentAndHourlyWeather) {
            if (time < after.timestamp) {
                return interpolate(before, after, time)
            }
            before = after
        }
        // Reached when time is at or after the last point but within the allowed hour, so the last
        // point answers unchanged.
        return interpolate(null, currentAndHourlyWeather.last(), time)
    }

    fun summaryAt(time: Long): WeatherProvider.WeatherPreview? {
        val atTime = hourlyAt(time)
        return atTime?.let {
            return@let toSummary(it)
        }
    }

    private fun toSummary(point: HourlyWeatherDataPoint): WeatherProvider.WeatherPreview {
        val temp = WeatherManager.formatTemperature(point.temperature)
        val iconResource = point.icon?.let { WeatherManager.getIconResource(it) }
        return WeatherProvider.WeatherPreview(temp, iconResource)
    }

    fun setCreatedTimestamp(isMetric: Boolean, timestamp: Long) {
        if (!isMetric) {
            // Only imperial data has its temperatures converted; calling this twice on the
            // same object would convert twice.
            convertToFahrenheit()
        }
        this.createdTimestamp = timestamp
    }

    private fun convertToFahrenheit() {
        // Points are changed in place, and the merged list holds these same objects, so hourlyAt
        // sees converted values.
        currently.temperature = WeatherManager.celsiusToFahrenheit(currently.temperature)
        for (hourlyDataPoint in hourly.points) {
            hourlyDataPoint.temperature = WeatherManager.celsiusToFahrenheit(hourlyDataPoint.temperature)
        }
        for (dailyDataPoint in daily.points) {
            dailyDataPoint.minTemperature = WeatherManager.celsiusToFahrenheit(dailyDataPoint.minTemperature)
            dailyDataPoint.maxTemperature = WeatherManager.celsiusToFahrenheit(dailyDataPoint.maxTemperature)
        }
    }

    private fun interpolate(
        pointBefore: HourlyWeatherDataPoint?,
        pointAfter: HourlyWeatherDataPoint,
        now: Long
    ): HourlyWeatherDataPoint {
        if (pointBefore == null) {
            return pointAfter
        }
        val before = pointBefore.timestamp
        val after = pointAfter.timestamp
        // Two points at the same time return pointAfter before the ordering checks below can
        // reject them.
        if (before == after) {
            return pointAfter
        }
        if (before >= after) {
            throw IllegalArgumentException("$before > $after")
        }
        // Calls from hourlyAt pass neighbours from a sorted list with before ≤ now < after, so
        // these checks fire only on other inputs.
        if (before > now || after < now) {
            throw IllegalArgumentException("now ($now) not in between $before and $after")
        }

        val fraction = TimeUtils.fractionBetween(before, after, now)

        // Linear blend: with a fraction of 0.25, temperatures 10 and 14 give 11; precipitation is
        // blended the same way.
        val temperature = pointBefore.temperature + (pointAfter.temperature - pointBefore.temperature) * fraction
        // The icon comes from the nearer point; exactly halfway picks pointAfter.
        val icon: String? = if (fraction < 0.5f) pointBefore.icon else pointAfter.icon
        val precipitation = pointBefore.precipitation + (pointAfter.precipitation - pointBefore.precipitation) * fraction
        return HourlyWeatherDataPoint(now / 1000, icon, temperature, precipitation)
    }
}
