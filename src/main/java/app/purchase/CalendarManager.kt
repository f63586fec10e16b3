/*
 * Reads events and calendars from the Android calendar provider for the launcher, and runs the
 * calendar filter and onboarding dialogs. Each event query goes through queryInstances and
 * queryRows, which add the time range to the Instances URI and yield no rows when the provider
 * refuses access. The public queries all add a selection that drops rows whose selfAttendeeStatus
 * is 2 and rows from calendars in a stored exclusion list. The filter dialog writes that same
 * comma-separated preference, so it controls what the queries return. When a feature flag is set,
 * the queries return a fixed set of preview events, which the onboarding dialog also shows.
 */
package app.purchase

import android.Manifest
import android.content.ContentUris
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Process
import android.os.UserHandle
import android.provider.CalendarContract
import android.view.View
import androidx.core.content.edit
import androidx.core.content.ContextCompat
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.ExtendedLauncherComponent
import dralalio.launcher.dialog.MultiSelectDialog
import dralalio.launcher.weather.WeatherProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Calendar
import java.util.Locale

/**
 * Provides methods to fetch and manage calendar events
 */
class CalendarManager(private val host: ExtendedLauncherComponent) :
    BillingReadyListener {
    private val context = host.context

    init {
        // Registers this manager with the home controller as soon as it is built, so the callbacks
        // below can arrive before any other method is called.
        host.homeController.addListener(this, true)
    }

    /**
     * Asks the user for the calendar permission.
     */
    fun requestCalendarPermission() {
        host.permissionManager.requestPermission(
            host, Manifest.permission.READ_CALENDAR,
            R.string.dialog_permission_required_calendar_appointments
        )
    }

    override fun onBillingReady(feature: ProFeature): Boolean {
        // Only the calendar onboarding feature is handled here; any other feature throws
        // IllegalArgumentException.
        require(feature == ProFeature.PRO_ONBOARDING_CALENDAR)

        return host.billingManager.isPurchased(1L)
    }

    override fun createOnboardingPage(
        feature: ProFeature,
        callback: OnboardingDialog.DialogListener
    ): OnboardingDialog {
        // Same guard as onBillingReady: passing another feature throws instead of building a page.
        require(feature == ProFeature.PRO_ONBOARDING_CALENDAR)

        return OnboardingDialog(
            callback, R.string.pref_calendar_home_events_explanation,
            buttonText = R.string.button_more,
            icon = R.drawable.ic_event_24dp,
            onButtonClick = { _, _ -> refreshCalendarTile() }
        )
    }

    /** Told of the pro state: a pro user's calendar tip (events on, no calendar access) is due now. */
    override fun onEventTick() {
        // Does nothing unless the purchase check passes; otherwise it asks the helper to rebuild
        // its event cache.
        if (host.billingManager.isPurchased(1L))
            (host as AppComponent).helper.calendar.updateEventCache()
    }

    fun setEventsEnabled(enabled: Boolean) {
        // Only stores the flag; refreshCalendarTile reads it back, with false as the default when
        // it was never set.
        host.preferences.edit { putBoolean(PREF_CALENDAR_EVENTS_ENABLED, enabled) }
    }

    /**
     * Shows the configuration options for the calendar tile.
     */
    fun refreshCalendarTile() {
        val eventsEnabled = host.preferences.getBoolean(PREF_CALENDAR_EVENTS_ENABLED, false)
        // The pro state is passed to the selector model together with the stored events flag.
        val multiUser = host.billingManager.proState.isPro
        host.dialogManager.show(false, CalendarSelectorModel(this@CalendarManager, multiUser, eventsEnabled))
    }

    /**
     * The default time is taken at each call, so calling with no argument targets the current
     * moment.
     */
    fun getViewTimeIntent(time: Long = Calendar.getInstance().timeInMillis): Intent {
        val builder = CalendarContract.CONTENT_URI
            .buildUpon()
            .appendPath("time")
        // The time is added as a path segment after "time", giving a URI that opens the calendar
        // app's view at that moment.
        ContentUris.appendId(builder, time)
        return Intent(Intent.ACTION_VIEW).setData(builder.build())
    }

    /**
     * Asks for the calendar permission, then shows a dialog to choose which calendars are shown.
     */
    fun showCalendarFilterSelection() {
        // Runs as a coroutine so the permission wait does not block the caller. Results other than
        // GRANTED and DENIED are ignored.
        host.launch {
            when (host.permissionManager
                .awaitPermission(Manifest.permission.READ_CALENDAR)) {
                PermissionResult.GRANTED -> {
                    // The provider query runs on the IO dispatcher, and the dialog is shown back
                    // on the host's context once it returns.
                    val eventSources = withContext(Dispatchers.IO) {
                        queryEventSources()
                    }
                    showCalendarSelector(eventSources)
                }
                PermissionResult.DENIED -> requestCalendarPermission()
                else -> {
                }
            }
        }
    }

    private fun showCalendarSelector(eventSources: List<EventSource>) {
        // With no calendars, a message is shown in place of an empty selection dialog.
        if (eventSources.isEmpty()) {
            host.dialogManager.showMessage {
                setMessageRes(R.string.calendar_filter_no_calendars)
            }
            return
        }

        val calendarIds = eventSources.map { it.id }
        // Calendars that are not filtered out start checked
        val selectedIds = calendarIds - getCalendarFilterIds()
        val dialog = MultiSelectDialog<EventSource>(host) {
            setItems(eventSources)
            setCheckedItems(eventSources.filter { it.id in selectedIds })
            setOnConfirm { checked ->
                saveCalendarFilter(calendarIds - checked.map { it.id })
            }
        }
        host.dialogManager.showDialog(dialog)
    }

    /**
     * Returns the events in the given time range, leaving out declined ones.
     */
    suspend fun queryEvents(
        startTime: Long,
        endTime: Long
    ): List<SimpleCalendarEvent> =
        querySimpleCalendarEvents(startTime, endTime, appendCalendarFilter(FILTER_NOT_DECLINED))

    /**
     * Returns the events (with calendar, location and colour) in the given time range, leaving
     * out declined ones and the filtered calendars.
     */
    fun getEvents(startTime: Long, endTime: Long): List<CalendarEvent> =
        getEventsInRange(startTime, endTime, appendCalendarFilter(FILTER_NOT_DECLINED))

    /**
     * Appends the calendar ID filter to the given selection string.
     */
    private fun appendCalendarFilter(filter: String?): String? {
        val calendarFilter = getCalendarFilterIds()
        // With no stored exclusions the base selection is returned unchanged, which can be null.
        if (calendarFilter.isEmpty())
            return filter

        // Example: base "selfAttendeeStatus != 2" with ids [3,7] gives "selfAttendeeStatus != 2
        // AND calendar_id NOT IN (3,7)". A null or empty base leaves only the NOT IN clause.
        return buildString {
            if (!filter.isNullOrEmpty()) {
                append(filter)
                append(" AND ")
            }

            append(CalendarContract.Instances.CALENDAR_ID)
            append(" NOT IN (")
            append(calendarFilter.joinToString(separator = ","))
            append(")")
        }
    }

    private fun getCalendarFilterIds(): List<Long> {
        val filter = host.preferences.getString(PREF_CALENDAR_ID_FILTER, "")
        // A missing or empty preference means no calendar is excluded.
        if (filter.isNullOrEmpty())
            return emptyList()

        return try {
            // "3,7" parses to [3,7]. If any piece fails to parse, the whole list is dropped, so
            // every calendar is shown again.
            filter.split(",").map { it.toLong() }
        } catch (e: NumberFormatException) {
            emptyList()
        }
    }

    private fun saveCalendarFilter(calendarIds: List<Long>) {
        // Ids are stored joined by commas, the format getCalendarFilterIds splits on.
        host.preferences.edit {
            putString(
                PREF_CALENDAR_ID_FILTER,
                calendarIds.joinToString(separator = ",")
            )
        }
    }

    /**
     * Returns upcoming events for next [days] days.
     */
    fun getUpcomingEvents(days: Int): List<CalendarEvent> {
        val calendar = Calendar.getInstance()
        val nowInMillis = calendar.timeInMillis
        calendar.add(Calendar.DATE, days)
        calendar.clearTimeOfDay()
        // Called at 15:00 with days = 1, the calendar moves to 15:00 tomorrow. If clearTimeOfDay
        // moves it to the start of that day, the end becomes 23:59:59.999 today, so days counts
        // whole days including today.
        val endInMillis = calendar.timeInMillis - 1
        return getEventsInRange(nowInMillis, endInMillis, appendCalendarFilter(FILTER_NOT_DECLINED))
    }

    /**
     * Returns a list of events between the specified times.
     */
    private fun getEventsInRange(
        startInMillis: Long,
        endInMillis: Long,
        filter: String?
    ): List<CalendarEvent> {
        // With the preview flag on, the provider is never queried and the fixed sample list is
        // returned whatever the range or filter.
        if (FeatureFlags.isCalendarPreviewEnabled) {
            // Show preview events
            return previewEvents
        }

        val events = mutableListOf<CalendarEvent>()
        val currentUserId = host.userProfile.selfId
        // Rows come ordered by start time, then by event id, so events with the same start keep a
        // fixed order.
        queryInstances(
            startInMillis, endInMillis,
            EVENT_PROJECTION, filter, "begin ASC, event_id ASC"
        ) { cursor ->
            while (cursor.moveToNext())
                events += CalendarEvent.fromCursor(cursor, currentUserId)
        }

        return events
    }

    internal suspend fun querySimpleCalendarEvents(
        startTimeInMillis: Long,
        endTimeInMillis: Long,
        filter: String?
    ): List<SimpleCalendarEvent> {
        if (FeatureFlags.isCalendarPreviewEnabled) {
            // A second flag adds a five-second suspension before the preview list is returned.
            if (FeatureFlags.isCalendarPreviewDelayed)
                delay(5000L)

            // Show preview events
            return previewEvents
        }

        val events = mutableListOf<SimpleCalendarEvent>()
        val currentUserId = host.userProfile.selfId
        val calendar = Calendar.getInstance().apply {
            timeInMillis = startTimeInMillis
        }
        // The Julian day of the start time is put into the sort order below.
        val startDay = calendar.toJulianDay()
        // Events of the start day come first
        val sortOrder = String.format(
            Locale.ROOT,
            "startDay = %d DESC, endDay = %d DESC, startDay ASC, allDay ASC, begin ASC, " +
                    " event_id ASC",
            startDay, startDay
        )
        queryInstances(
            startTimeInMillis, endTimeInMillis,
            INSTANCE_PROJECTION, filter, sortOrder
        ) { cursor ->
            while (cursor.moveToNext())
                events += SimpleCalendarEvent.fromCursor(cursor, currentUserId)
        }

        return events
    }

    private fun queryInstances(
        startInMillis: Long,
        endInMillis: Long,
        projection: Array<String>,
        selection: String?,
        sortOrder: String?,
        block: (Cursor) -> Unit
    ) {
        // The Instances URI must carry the begin and end times as path segments, which
        // withTimeRange appends.
        queryRows(
            withTimeRange(CalendarContract.Instances.CONTENT_URI, startInMillis, endInMillis),
            projection, selection, sortOrder, block
        )
    }

    private fun queryRows(
        uri: Uri,
        projection: Array<String>,
        selection: String?,
        sortOrder: String?,
        block: (Cursor) -> Unit
    ) {
        val resolver = context.contentResolver
        // Without the calendar permission nothing is read
        val cursor = try {
            resolver.query(uri, projection, selection, null, sortOrder)
        } catch (e: SecurityException) {
            null
        }
        // use closes the cursor after the block returns or throws. A null cursor from the resolver
        // is skipped in the same way.
        cursor?.use(block)
    }

    private fun withTimeRange(uri: Uri, startInMillis: Long, endInMillis: Long): Uri {
        val builder = uri.buildUpon()
        // Begin is appended before end; the Instances URI expects them in that order.
        ContentUris.appendId(builder, startInMillis)
        ContentUris.appendId(builder, endInMillis)
        return builder.build()
    }

    /**
     * Starts the calendar onboarding. Uses the combined onboarding dialog while onboarding step 2
     * (calendar) is not done and either the calendar permission is granted or [weather] is given.
     */
    fun checkOnboarding(weather: WeatherProvider?) {
        val hasCalendar = host.permissionManager.hasPermission()
        // The combined dialog is used while step 2 is not done and there is calendar access
        // or weather to show; otherwise the single calendar dialog is shown.
        if (host.onboarding.shouldShow(2L) && (hasCalendar || weather != null)) {
            // The callback receives what the combined onboarding builds and shows it through the
            // dialog manager.
            MultiFeatureOnboarding(host, this, weather, hasCalendar) {
                host.dialogManager.showDialog(it)
            }
        } else {
            showOnboardingDialog()
        }
    }

    private fun showOnboardingDialog() {
        // Shows the single calendar onboarding dialog, with a preview of two sample events and a
        // button that requests calendar access.
        host.dialogManager.show(false) {
            setMessageRes(R.string.calendar_dialog_title)
            setTitleResChecked(R.string.pref_calendar_agenda_launch_tip_short)
            setCustomView(R.layout.calendar_dialog_content_agenda_preview) { dialog, view ->
                val events = previewEvents
                val eventView1 = view.findViewById<View>(R.id.event_1)
                val eventView2 = view.findViewById<View>(R.id.event_2)
                // Reads the first two entries of previewEvents, so the preview list has to hold at
                // least two events at this point.
                EventItemView(eventView1).bind(EventListAdapter.EventItem(host, events[0]))
                EventItemView(eventView2).bind(EventListAdapter.EventItem(host, events[1]))
                // Both rows start invisible and fade in once the dialog's coroutine runs.
                eventView1.alpha = 0f
                eventView2.alpha = 0f

                dialog.launch {
                    eventView1.animate().alpha(1f)
                    eventView2.animate().alpha(1f)
                }
            }
            setPositiveButton(R.string.button_okay) { dialog, _ ->
                dialog.launch {
                    // Waits for the permission result inside the dialog's own coroutine.
                    when (dialog.core.permissionManager
                        .awaitPermission(Manifest.permission.READ_CALENDAR)) {
                        PermissionResult.GRANTED -> {
                            // After permission is granted, the onboarding step is done and the tiles
                            // are refreshed before the dialog closes.
                            dialog.core.onboarding.addFlag(2L)
                            dialog.core.helper.calendar.updateEventCache()
                            dialog.dismiss()
                        }
                        PermissionResult.DENIED -> {
                            // On denial the explicit permission request is made and the dialog
                            // closes without marking the step done.
                            requestCalendarPermission()
                            dialog.dismiss()
                        }
                        else -> {
                        }
                    }
                }
            }
        }
    }

    /**
     * Recomputed on every read, so each call builds new times from the current clock and reads the
     * strings and colours again.
     */
    private val previewEvents: List<CalendarEvent>
        get() {
            if (FeatureFlags.previewDisabled)
                return emptyList()

            val context = host.context
            val calendar = Calendar.getInstance()
            val nowJD = calendar.toJulianDay()
            val now = calendar.timeInMillis
            val selfId = host.userProfile.selfId

            // The movie night runs from 22:30 today to hour 24, which the lenient Calendar rolls
            // over to 00:00 the next day.
            calendar[Calendar.HOUR_OF_DAY] = 22
            calendar[Calendar.MINUTE] = 30
            val movieNightStart = calendar.timeInMillis
            calendar[Calendar.HOUR_OF_DAY] = 24
            calendar[Calendar.MINUTE] = 0
            val movieNightEnd = calendar.timeInMillis
            // The calendar now sits at 00:00 tomorrow, so the trip falls at midnight three days
            // after today.
            calendar.add(Calendar.DAY_OF_YEAR, 2)
            val tripJD = calendar.toJulianDay()
            val trip = calendar.timeInMillis
            // The pick-up is five days after the trip, from 10:00 to 10:15.
            calendar.add(Calendar.DAY_OF_YEAR, 5)
            val pickUpJD = calendar.toJulianDay()
            calendar[Calendar.HOUR_OF_DAY] = 10
            calendar[Calendar.MINUTE] = 0
            val pickUpStart = calendar.timeInMillis
            calendar[Calendar.HOUR_OF_DAY] = 10
            calendar[Calendar.MINUTE] = 15
            val pickUpEnd = calendar.timeInMillis

            val niagaraLight =
                ContextCompat.getColor(context, R.color.niagara_light_blue)
            val niagaraMid = ContextCompat.getColor(context, R.color.niagara_mid_blue)
            // Four events with ids 0 to 3, all in the current user's calendar id. The birthday and
            // the trip are all-day events with equal start and end times.
            return listOf(
                CalendarEvent(
                    0, eventLocation = "",
                    title = context.getString(R.string.calendar_preview_event_birthday),
                    startMillis = now, endMillis = now,
                    startJD = nowJD, endJD = nowJD,
                    isAllDay = true, calendarId = selfId,
                    displayColor = niagaraLight
                ), CalendarEvent(
                    1, eventLocation = "",
                    title = context.getString(R.string.calendar_preview_event_movie_night),
                    startMillis = movieNightStart, endMillis = movieNightEnd,
                    startJD = nowJD, endJD = nowJD,
                    isAllDay = false, calendarId = selfId,
                    displayColor = niagaraMid
                ), CalendarEvent(
                    2,
                    title = context.getString(R.string.calendar_preview_event_niagara_trip),
                    startMillis = trip, endMillis = trip,
                    startJD = tripJD, endJD = tripJD,
                    isAllDay = true, calendarId = selfId,
                    eventLocation = context.getString(R.string.calendar_preview_event_niagara_trip_location),
                    displayColor = niagaraMid
                ), CalendarEvent(
                    3,
                    title = context.getString(R.string.calendar_preview_event_niagara_trip_pick_up),
                    startMillis = pickUpStart, endMillis = pickUpEnd,
                    startJD = pickUpJD, endJD = pickUpJD,
                    isAllDay = false, calendarId = selfId,
                    eventLocation = "",
                    displayColor = niagaraMid
                )
            )
        }

    /**
     * Lists every calendar the provider returns, ordered by CALENDAR_SORT. An empty list means
     * none were found or access was refused.
     */
    private fun queryEventSources(): List<EventSource> = buildList {
        queryRows(
            CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .build(),
            CALENDAR_PROJECTION, null, CALENDAR_SORT
        ) { cursor ->
            while (cursor.moveToNext())
                // Indices follow CALENDAR_PROJECTION: 0 is the id, 1 the display name and 3 the
                // account name. The colour at index 2 is not read.
                this += EventSource(cursor.getLong(0), cursor.getString(1), cursor.getString(3))
        }
    }

    /**
     * A calendar with its ID, display name and account name.
     */
    data class EventSource(val id: Long, val name: String?, val accountName: String?) {
        /**
         * The label falls back from the display name to the account name and then to the id.
         * Example: a calendar with no name and account "a" shows "a".
         */
        override fun toString() = name ?: accountName ?: id.toString()
    }

    companion object {
        /**
         * Holds the comma-separated ids of the calendars to exclude, written by
         * saveCalendarFilter.
         */
        private const val PREF_CALENDAR_ID_FILTER = "dralalio.launcher.key.CALENDAR_ID_FILTER"

        private const val PREF_CALENDAR_EVENTS_ENABLED = "dralalio.launcher.key.CALENDAR_EVENTS_ENABLED"

        /**
         * Used as the base selection by every public event query, keeping only rows whose
         * selfAttendeeStatus is not 2.
         */
        private const val FILTER_NOT_DECLINED = "selfAttendeeStatus != 2"

        private val CALENDAR_PROJECTION = arrayOf(
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.CALENDAR_COLOR,
            CalendarContract.Calendars.ACCOUNT_NAME
        )

        /**
         * Calendars are grouped by account, then sorted by display name, with the id breaking
         * ties.
         */
        private const val CALENDAR_SORT = (CalendarContract.Calendars.ACCOUNT_NAME + " ASC, "
                + CalendarContract.Calendars.CALENDAR_DISPLAY_NAME + " ASC"
                + ", " + CalendarContract.Calendars._ID + " ASC")

        private val INSTANCE_PROJECTION = arrayOf(
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.START_DAY,
            CalendarContract.Instances.END_DAY,
            CalendarContract.Instances.ALL_DAY,
        )

        /**
         * The seven instance columns stay at indices 0 to 6, and calendar id, location and colour
         * are appended after them.
         */
        private val EVENT_PROJECTION = INSTANCE_PROJECTION + arrayOf(
            CalendarContract.Instances.CALENDAR_ID,
            CalendarContract.Instances.EVENT_LOCATION,
            CalendarContract.Instances.DISPLAY_COLOR
        )
    }
}

/** The current user; its id is the calendarId of the preview events. */
private val ExtendedLauncherComponent.userProfile: UserHandle get() = Process.myUserHandle()

/**
 * The preview events use this value as their calendarId; it is derived from the handle's hashCode.
 */
private val UserHandle.selfId: Long get() = hashCode().toLong()
