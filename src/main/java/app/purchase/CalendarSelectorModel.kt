package app.purchase

import dralalio.launcher.R
import dralalio.launcher.dialog.ConfirmationDialog

/**
 * The calendar tile's options dialog: events on home on or off, and (when [multiUser], which is
 * the pro state) the filter of the device's calendars. The dialog is shown without auto-dismiss,
 * so each button closes it after its action.
 */
class CalendarSelectorModel(
    private val manager: CalendarManager,
    private val multiUser: Boolean,
    private val eventsEnabled: Boolean,
) : (ConfirmationDialog.Builder) -> Unit {
    override fun invoke(builder: ConfirmationDialog.Builder) {
        builder.setMessageRes(R.string.pref_calendar_home_events)
        // "Enable" or "Keep enabled" turns events on; "Disable" or "Keep disabled" turns them off.
        builder.setEnableToggle(eventsEnabled) { dialog, _ ->
            manager.setEventsEnabled(true)
            dialog.dismiss()
        }
        builder.setNegativeToggle(eventsEnabled) { dialog, _ ->
            manager.setEventsEnabled(false)
            dialog.dismiss()
        }
        if (multiUser) {
            builder.setNeutralButtonRes(R.string.pref_calendar_filter) { dialog, _ ->
                dialog.dismiss()
                manager.showCalendarFilterSelection()
            }
        }
    }
}
