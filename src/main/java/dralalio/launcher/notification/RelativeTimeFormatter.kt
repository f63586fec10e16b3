/*
 * Turns the distance between a fixed referenceTime and the clock into a short text, caching it and
 * recording in nextRefreshTime when it may next change. relativeText reads the system clock and
 * calls formatRelative only once that clock passes nextRefreshTime; otherwise it returns
 * cachedText. formatRelative picks a band by absolute distance (relative day, minute, hour, day,
 * year or longer), builds the text from string and plural resources, and sets nextRefreshTime as a
 * side effect. needsRefresh checks the same deadline against a clock value the caller supplies.
 */
package dralalio.launcher.notification

import android.content.Context
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.text.format.Time
import dralalio.launcher.R
import app.purchase.clearTimeOfDay
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.absoluteValue

/**
 * Formats timestamps as relative time strings like "now", "21m", "2h", "5d".
 */
class RelativeTimeFormatter(
    private val context: Context,
    private val referenceTime: Long,
    private val useRelativeDay: Boolean = false,
    private val showClock: Boolean = false
) {
    /**
     * Result of toParts: the whole units and the milliseconds left over.
     */
    class DurationParts(val count: Int, val remainderMillis: Long)

    /**
     * Starting at 0 makes the first relativeText read at any clock after the epoch format the
     * text; each branch of formatRelative moves it forward.
     */
    private var nextRefreshTime: Long = 0
    /**
     * Returned unchanged while the clock has not passed nextRefreshTime.
     */
    private var cachedText: CharSequence = ""

    companion object {
        // Whole units in the duration and the milliseconds past the last whole unit
        private fun Long.toParts(divisor: Long): DurationParts {
            // Goes through double division: 150000 ms with a minute divisor gives units 2.5, count
            // 2 and remainder 30000.
            val units = this.toDouble() / divisor
            val count = units.toInt()
            return DurationParts(count, ((units - count) * divisor).toLong())
        }

        /**
         * Both calendars use the default zone, so 23:59 and 00:01 of the next local day are not
         * the same day.
         */
        fun isSameDay(time1: Long, time2: Long): Boolean {
            val cal1 = Calendar.getInstance()
            val cal2 = Calendar.getInstance()
            cal1.timeInMillis = time1
            cal2.timeInMillis = time2
            return cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR) &&
                    cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
        }
    }

    fun needsRefresh(currentTimeMillis: Long): Boolean {
        // Strictly greater, so a clock exactly at the deadline does not count as needing a
        // refresh.
        return currentTimeMillis > nextRefreshTime
    }

    val relativeText: CharSequence
        get() {
            // The system clock is used here, not the value a caller passed to needsRefresh.
            val now = System.currentTimeMillis()
            if (now > nextRefreshTime) {
                cachedText = formatRelative(context, now)
            }
            return cachedText
        }

    /**
     * Each instant is shifted by the zone offset in force at that instant, so a daylight-saving
     * change between them does not skew the count; the result is positive when thenMillis falls on
     * a later local day.
     */
    private fun julianDayDiff(timeZone: TimeZone, nowMillis: Long, thenMillis: Long): Int {
        return Time.getJulianDay(thenMillis, (timeZone.getOffset(thenMillis) / 1000).toLong()) -
                Time.getJulianDay(nowMillis, (timeZone.getOffset(nowMillis) / 1000).toLong())
    }

    private fun formatRelative(context: Context, now: Long): CharSequence {
        // future is true when referenceTime is at or before now; it picks the plural resource and
        // the refresh rule below.
        val duration = abs(now - referenceTime)
        val future = now >= referenceTime

        // With useRelativeDay set, every distance under a day returns from this block, so the
        // minute and hour bands apply only to distances of a day or more or when it is off.
        if (useRelativeDay && duration < DateUtils.DAY_IN_MILLIS) {
            // Refresh again at the start of the next day
            val cal = Calendar.getInstance()
            cal.timeInMillis = now
            cal.clearTimeOfDay()
            cal.add(Calendar.DAY_OF_YEAR, 1)
            nextRefreshTime = cal.timeInMillis

            return when {
                isSameDay(now, referenceTime) -> context.getString(R.string.time_today)
                !future -> context.getString(R.string.time_tomorrow)
                else -> {
                    // The count in this branch is fixed at 1.
                    val resId = R.plurals.duration_days_shortest
                    String.format(context.resources.getQuantityString(resId, 1), 1)
                }
            }
        }

        return when {
            duration < DateUtils.MINUTE_IN_MILLIS -> {
                val parts = duration.toParts(DateUtils.MINUTE_IN_MILLIS)
                // Below a minute the remainder equals the duration; a past time is refreshed when
                // the minute is full, e.g. 20000 ms old means 40 s later.
                nextRefreshTime = now + if (future) DateUtils.MINUTE_IN_MILLIS - parts.remainderMillis else parts.remainderMillis
                context.resources.getString(R.string.now_string_shortest)
            }

            duration < DateUtils.HOUR_IN_MILLIS -> {
                // For 21.5 minutes: count 21, remainder 30000; with future true the next refresh
                // is 30 s away, when the count becomes 22.
                val parts = duration.toParts(DateUtils.MINUTE_IN_MILLIS)
                nextRefreshTime = now + if (future) DateUtils.MINUTE_IN_MILLIS - parts.remainderMillis else parts.remainderMillis
                val resId = if (future) R.plurals.duration_minutes_shortest
                            else R.plurals.duration_minutes_shortest_future
                String.format(context.resources.getQuantityString(resId, parts.count), parts.count)
            }

            duration < DateUtils.DAY_IN_MILLIS -> {
                val parts = duration.toParts(DateUtils.HOUR_IN_MILLIS)
                nextRefreshTime = now + if (future) DateUtils.HOUR_IN_MILLIS - parts.remainderMillis else parts.remainderMillis
                // The clock text is formatted from referenceTime, in 24-hour or 12-hour form
                // following the device setting.
                if (showClock && !future) {
                    val pattern = if (DateFormat.is24HourFormat(context)) "HH:mm" else "h:mm a"
                    DateFormat.format(pattern, referenceTime)
                } else {
                    val resId = if (future) R.plurals.duration_hours_shortest
                                else R.plurals.duration_hours_shortest_future
                    String.format(context.resources.getQuantityString(resId, parts.count), parts.count)
                }
            }

            duration < DateUtils.YEAR_IN_MILLIS -> {
                val tz = TimeZone.getDefault()
                // Counts local calendar days, not 24-hour spans, and never below 1.
                val count = Math.max(julianDayDiff(tz, referenceTime, now).absoluteValue, 1)
                // For a duration of 2.25 days and count 2, this gives 0.25 day, so the next
                // refresh is 6 h away.
                nextRefreshTime = now + ((duration.toDouble() / DateUtils.DAY_IN_MILLIS - count) * DateUtils.DAY_IN_MILLIS).toLong()
                if (count == 1 && !future) {
                    context.getString(R.string.time_tomorrow)
                } else {
                    val resId = if (future) R.plurals.duration_days_shortest
                                else R.plurals.duration_days_shortest_future
                    String.format(context.resources.getQuantityString(resId, count), count)
                }
            }

            else -> {
                // Years are fixed YEAR_IN_MILLIS lengths, not calendar years.
                val parts = duration.toParts(DateUtils.YEAR_IN_MILLIS)
                nextRefreshTime = now + if (future) DateUtils.YEAR_IN_MILLIS - parts.remainderMillis else parts.remainderMillis
                val resId = if (future) R.plurals.duration_years_shortest
                            else R.plurals.duration_years_shortest_future
                String.format(context.resources.getQuantityString(resId, parts.count), parts.count)
            }
        }
    }
}
