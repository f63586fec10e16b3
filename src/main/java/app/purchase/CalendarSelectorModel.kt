package app.purchase

import dralalio.launcher.R
import dralalio.launcher.dialog.ConfirmationDialog
import androidx.core.content.edit

/**
 * The calendar tile's options dialog: events on home on or off, and (when [multiUser], which is
 * the pro state) the filter of the device's calendars.
 */
class CalendarSelectorModel(
    private val manager: CalendarManager,
    private val multiUser: Boolean,
    private val eventsEnabled: Boolean,
) : (ConfirmationDialog.Builder) -> Unit {
    override fun invoke(builder: ConfirmationDialog.Builder) {
        builder.setMessageRes(R.string.pref_calendar_home_events)
        builder.setEnableToggle(eventsEnabled) { _, view ->
            manager.setEventsEnabled((view as? android.widget.CompoundButton)?.isChecked ?: !eventsEnabled)
        }
        if (multiUser) {
            builder.setButtonResources(R.string.pref_calendar_filter) { _, _ -> manager.showCalendarFilterSelection() }
        }
    }
}
