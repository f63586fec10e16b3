package app.purchase

import android.content.Context
import android.database.Cursor
import android.text.format.DateUtils

/**
 * One calendar instance as the at-a-glance tile reads it (CalendarManager's instance projection:
 * event id, title, begin, end, start day, end day, all day).
 */
open class SimpleCalendarEvent(
    val id: Long,
    val title: String?,
    val startMillis: Long,
    val endMillis: Long,
    val startJD: Int,
    val endJD: Int,
    isAllDay: Boolean,
) {
    private val allDay = isAllDay

    fun isAllDay(): Boolean = allDay

    fun getStartTime(): Long = startMillis

    fun getEndTime(): Long = endMillis

    /** Non-zero for events whose state changes at midnight (all-day or spanning several days). */
    fun getFlags(): Int = if (allDay || startJD != endJD) 1 else 0

    override fun equals(other: Any?): Boolean = this === other || (other is SimpleCalendarEvent &&
            id == other.id && title == other.title && startMillis == other.startMillis &&
            endMillis == other.endMillis && allDay == other.allDay)

    override fun hashCode(): Int = (id * 31 + startMillis).hashCode()

    companion object {
        fun fromCursor(cursor: Cursor, currentUserId: Long) = SimpleCalendarEvent(
            cursor.getLong(0), cursor.getString(1), cursor.getLong(2), cursor.getLong(3),
            cursor.getInt(4), cursor.getInt(5), cursor.getInt(6) != 0
        )
    }
}

/** A calendar instance with its calendar, location and colour (CalendarManager's event projection). */
class CalendarEvent(
    id: Long,
    title: String?,
    startMillis: Long,
    endMillis: Long,
    startJD: Int,
    endJD: Int,
    isAllDay: Boolean,
    val calendarId: Long,
    val eventLocation: String?,
    val displayColor: Int,
) : SimpleCalendarEvent(id, title, startMillis, endMillis, startJD, endJD, isAllDay) {
    companion object {
        fun fromCursor(cursor: Cursor, currentUserId: Long) = CalendarEvent(
            cursor.getLong(0), cursor.getString(1), cursor.getLong(2), cursor.getLong(3),
            cursor.getInt(4), cursor.getInt(5), cursor.getInt(6) != 0,
            cursor.getLong(7), cursor.getString(8), cursor.getInt(9)
        )
    }
}

/**
 * The events whose window is open now, as the at-a-glance tile shows them: the first one's title,
 * and its time ("now", "in 25 min", or its start and end).
 */
class CurrentEvent(
    private val context: Context,
    private val clock: ClockWidget,
    val events: List<SimpleCalendarEvent>,
    private val nextChangeTime: Long,
) {
    private val event get() = events.first()

    fun getNextChangeTime(): Long = nextChangeTime

    /** The event has started and not ended. */
    fun isActiveAt(now: Long): Boolean = event.startMillis <= now && now < event.endMillis

    fun primaryText(): CharSequence? = event.title

    fun secondaryText(now: Long): CharSequence? = when {
        event.isAllDay() -> null
        isActiveAt(now) -> "${clock.formatTimeAt(event.startMillis)} – ${clock.formatTimeAt(event.endMillis)}"
        else -> DateUtils.getRelativeTimeSpanString(event.startMillis, now, DateUtils.MINUTE_IN_MILLIS)
    }

    override fun equals(other: Any?): Boolean =
        this === other || (other is CurrentEvent && events == other.events && nextChangeTime == other.nextChangeTime)

    override fun hashCode(): Int = events.hashCode() * 31 + nextChangeTime.hashCode()
}
