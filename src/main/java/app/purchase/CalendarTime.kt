package app.purchase

import java.util.Calendar

/** Sets the time of day to midnight (00:00:00.000), keeping the date. */
fun Calendar.clearTimeOfDay() {
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}

/** The Julian day of this calendar's date in its time zone (CalendarContract's START_DAY/END_DAY). */
@Suppress("DEPRECATION")
fun Calendar.toJulianDay(): Int =
    android.text.format.Time.getJulianDay(timeInMillis, (get(Calendar.ZONE_OFFSET) + get(Calendar.DST_OFFSET)) / 1000L)
