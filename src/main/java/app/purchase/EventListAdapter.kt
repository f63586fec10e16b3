package app.purchase

import android.view.View
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent

/** Rows of an agenda: one event each. */
class EventListAdapter {
    /** An agenda row's data: the event and the component whose clock formats its time. */
    class EventItem(val host: LauncherComponent, val event: CalendarEvent) {
        val timeText: CharSequence
            get() = if (event.isAllDay()) host.clock.formatDateAt(event.startMillis)
            else "${host.clock.formatDateAt(event.startMillis)} ${host.clock.formatTimeAt(event.startMillis)}"
    }
}

/** Binds an [EventListAdapter.EventItem] into an agenda row (event_title, event_time). */
class EventItemView(private val view: View) {
    fun bind(item: EventListAdapter.EventItem) {
        view.findViewById<TextView>(R.id.event_title).text = item.event.title
        view.findViewById<TextView>(R.id.event_time).text = item.timeText
        item.event.displayColor.takeIf { it != 0 }?.let { view.findViewById<View>(R.id.event_color).setBackgroundColor(it) }
    }
}
