package app.purchase

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.provider.CalendarContract
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CalendarEventProvider(
    private val updateCallback: EventUpdateCallback,
    private val launcher: AppComponent
    ) : BroadcastReceiver(),
    PermissionChecks.PermissionRequirement,
    ClockWidget.OnTickListener,
    EventTickListener,
    SharedPreferences.OnSharedPreferenceChangeListener {

    private val context
        get() = launcher.getContext()
    private val repository = launcher.getDialogs()
    private var calendars = listOf<CalendarEvent>()
    private var receiverRegistered = false
    private var currentEvent: CurrentEvent? = null
    private var nextUpdateTime = 0L

    init {
        launcher.getPreferences().registerOnSharedPreferenceChangeListener(this)
        launcher.getVisibleLiveData().addListener(this)
        launcher.getTimeTicker().addListener(this)

        registerReceiver()
        updateEventCache()
    }

    inner class EventWindow(val event: CalendarEvent) {
      /**
       * The window opens before the event starts: six hours early for all-day events, twelve hours
       * early for timed ones, so an upcoming event shows as current during that lead-in.
       */
      val startTime: Long = if (event.isAllDay()) {
          event.getStartTime() + -21600000 // Six hours in millis
      } else {
          event.getStartTime() + -43200000 // Twelve hours in millis
      }
      val endTime: Long = event.getEndTime()
    }

    private fun findCurrentEvent(list : List<CalendarEvent>, now: Long) : CurrentEvent? {
        if (list.isEmpty()) {
            return null
        }

        val filtered = mutableListOf<CalendarEvent>()
        var nextEventTime = Long.MAX_VALUE
        list
            .map{ EventWindow(it) }
            .forEach {
                val start = it.startTime
                val end = it.endTime

                // The end is exclusive: an event whose end equals now is no longer current.
                if (start <= now && end > now) {
                    filtered.add(it.event)
                }

                // nextEventTime collects the earliest future boundary of any window (lead-in
                // start, event start or end), so the tick handler recomputes exactly when the set
                // of current events can change.
                if (now <= start && nextEventTime > start) {
                    nextEventTime = start
                }
                if (now <= end && nextEventTime > end) {
                    nextEventTime = end
                }
                // The event's own start is also a boundary: inside the lead-in window the current
                // event stays the same, but its state changes when the event actually begins.
                if (now <= it.event.getStartTime() && nextEventTime > it.event.getStartTime()) {
                    nextEventTime = it.event.getStartTime()
                }
            }

        // Null also covers a list with upcoming events but none in their window yet, so callers
        // see no event until a window opens.
        if (filtered.isEmpty()) {
            return null
        } else {
            return CurrentEvent(context, launcher.getTimeTicker(), filtered, nextEventTime)
        }
    }

    private fun updateCurrentEvent(now: Long) {
        val old = currentEvent
        val new = findCurrentEvent(calendars, now)

        // The callback only fires when the result differs by equality, so repeated ticks with the
        // same outcome stay silent.
        if (old != new) {
            currentEvent = new

            updateCallback.onEventChanged()
        }
    }

    override fun onTimeChanged(now: Long) {
        val current = currentEvent
        // With no event current every tick recomputes, so a window that opens is picked up and the
        // cache is still reloaded past its horizon.
        if (current == null || now >= current.getNextChangeTime()) {
            // Past the cache horizon the stored events may be incomplete, so they are reloaded
            // instead of just reevaluated.
            if (now > nextUpdateTime) {
                updateEventCache()
            } else {
                updateCurrentEvent(now)
            }
        }
    }

    fun getCurrentEvent(): CurrentEvent? {
        return currentEvent
    }

    override fun isEnabled(channel: Channel): Boolean {
        require(channel == Channel.GRANT_CALENDAR_PERMISSION)

        // The tip shows only when the feature exists, the user turned calendar events on, and
        // permission is still missing.
        return launcher.billingManager.proState.isPro &&
                (launcher.getPreferences().getBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", false)) &&
                !launcher.getPermissions().hasCalendarPermission()
    }

    override fun createStep(channel: Channel, action: OnboardingDialog.DialogListener): OnboardingDialog {
        require(channel == Channel.GRANT_CALENDAR_PERMISSION)

        return OnboardingDialog(
            action,
            R.string.dialog_permission_required_calendar_appointments,
            buttonText = R.string.button_grant_permission,
            icon = R.drawable.ic_event_24dp,
            onButtonClick = { _, _ ->
                launcher.launch {
                    val result = launcher.getPermissions().awaitPermission(Manifest.permission.READ_CALENDAR)
                    if (result != PermissionResult.GRANTED) {
                        repository.requestCalendarPermission()
                    }
                }
            }
        )
    }

    override fun onRequestResult(activity: Activity, requestCode: Int, permission: String, granted: Boolean): Boolean {
        if (permission != Manifest.permission.READ_CALENDAR) {
            return false
        }

        // The tip is reevaluated whether or not access was granted; returning true marks the
        // result as handled here.
        launcher.getPermissionChecks().update(Channel.GRANT_CALENDAR_PERMISSION, this)

        updateEventCache()
        return true
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return false // NO-OP
    }

    fun release() {
        launcher.getPreferences().unregisterOnSharedPreferenceChangeListener(this)
        launcher.getVisibleLiveData().removeListener(this)
        launcher.getTimeTicker().removeListener(this)
        // Reevaluates the tip with this provider being released.
        launcher.getPermissionChecks().update(Channel.GRANT_CALENDAR_PERMISSION, this)
        unregisterReceiver()
    }

    override fun onReceive(context: Context, intent: Intent?) {
        require(intent == null || intent.action == Intent.ACTION_PROVIDER_CHANGED)

        updateEventCache()
    }

    private fun registerReceiver() {
        // The flag keeps registration and unregistration balanced, since the context rejects
        // unregistering a receiver that is not registered.
        if (!receiverRegistered) {
            val filter = IntentFilter(Intent.ACTION_PROVIDER_CHANGED).apply {
                // Matching the calendar provider authority limits broadcasts to calendar data
                // changes.
                addDataScheme("content")
                addDataAuthority(CalendarContract.AUTHORITY, null)
            }

            context.registerReceiver(this, filter)
            receiverRegistered = true
        }
    }

    private fun unregisterReceiver() {
        if (receiverRegistered) {
            context.unregisterReceiver(this)
            receiverRegistered = false
        }
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String?) {
        when (key) {
            "dralalio.launcher.key.CALENDAR_ID_FILTER" -> updateEventCache()
        }
    }

    fun updateEventCache() {
        // Without permission no query runs and the permission tip is reevaluated; the old cached
        // events and current event are kept.
        if (!launcher.getPermissions().hasCalendarPermission()) {
            launcher.getPermissionChecks().update(Channel.GRANT_CALENDAR_PERMISSION, this)
            return
        }

        launcher.launch {
            val calendar = Calendar.getInstance()

            // Events are loaded for two days ahead while the reload is set one day ahead, so
            // windows that open near the end of the first day still have their events cached.
            val now = calendar.timeInMillis
            calendar.add(Calendar.DATE, 1)
            nextUpdateTime = calendar.timeInMillis
            calendar.add(Calendar.DATE, 1)
            val endTime = calendar.timeInMillis
            calendars = withContext(Dispatchers.IO) {
                repository.getEvents(now, endTime)
            }

            // Events flagged this way change at midnight, so refresh at the start of the next day
            val needsEndOfDayTick = calendars.any { it.getFlags() != 0 }
            // With such events the reload moves to the next midnight; for example at 15:00 the
            // reload happens nine hours later instead of at 15:00 tomorrow.
            if (needsEndOfDayTick) {
                calendar.timeInMillis = now
                calendar.clearTimeOfDay()
                calendar.add(Calendar.DATE, 1)
                nextUpdateTime = calendar.timeInMillis
            }

            updateCurrentEvent(now)
        }
    }

    companion object
}
