package app.purchase

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.provider.Settings
import android.text.SpannableStringBuilder
import android.text.format.DateFormat
import android.text.style.TextAppearanceSpan
import dralalio.launcher.R
import dralalio.launcher.core.Disposable
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.util.ApiLevels as SdkVersion
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Tracks the system time and time zone and formats the clock and date texts.
 */
class ClockWidget(private val host: LauncherComponent) : Disposable, HomeActionDispatcher.Listener {

    /**
     * Listener for clock ticks.
     */
    interface OnTickListener {
        fun onTimeChanged(time: Long)
    }

    private val handler: Handler = Handler()

    /**
     * Received by the system when the time is changed.
     */
    private val timeReceiver: BroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            if (Intent.ACTION_TIMEZONE_CHANGED == intent.action) {
                // The extra carries the new zone ID; a missing extra yields null, which falls back
                // to the default zone.
                updateZone(intent.getStringExtra("time-zone") /* Intent.EXTRA_TIMEZONE */)
            }
            // Runs for every action, so a zone change also refreshes the text in the new zone.
            updateTime()
        }
    }

    /**
     * Observes changes of the system wide 12h/24h time format setting.
     */
    private val settingsObserver: ContentObserver = object : ContentObserver(handler) {

        override fun onChange(selfChange: Boolean) {
            reloadFormats()
            updateTime()
        }

        // Both overloads are overridden because the platform may call either one, depending on the
        // version.
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            reloadFormats()
            updateTime()
        }
    }

    private val context: Context = host.context
    private val listeners: MutableList<OnTickListener> = ArrayList()
    private var utcOffset = 0

    private var is24Hour = false
    private var showAmPm = false
    lateinit var currentText: CharSequence
        private set
    private lateinit var timePattern: CharSequence
    private lateinit var datePattern: CharSequence
    private lateinit var shortTimePattern: CharSequence
    private lateinit var calendar: Calendar
    private var active = false // Only an active clock updates
    private var registered = false
    private var hourOverride: Int? = null

    init {
        // The calendar must exist before formatTime() reads it below.
        updateZone(null)
        reloadFormats()
        // startTracking() calls updateZone(null) again only when it actually registers the
        // receiver.
        startTracking()
        currentText = formatTime()
        host.addListener(this)
        host.permissionChecks.dispatcher.addListener(this)
        // Runs after startTracking() has set registered, which this method requires before it
        // registers anything.
        registerSettingsObserver()
    }

    /**
     * Activation handling. Only active clock instances receive updates.
     */
    private fun setActive(isActive: Boolean) {
        if (active == isActive) {
            return
        }
        active = isActive
        if (isActive) {
            updateTime()
        }
    }

    /**
     * Updates the time and notifies the listeners.
     */
    private fun updateTime() {
        // While inactive the calendar and currentText stay as they were, and listeners hear
        // nothing.
        if (!active) {
            return
        }

        // Listeners get the same millisecond value that the calendar was set to.
        val timeMillis: Long = if (FeatureFlags.demo.isDemoTime())
            1535635193000L // Fixed demo time
        else
            System.currentTimeMillis()

        calendar.setTimeInMillis(timeMillis)
        currentText = formatTime()
        for (listener in listeners) {
            listener.onTimeChanged(timeMillis)
        }
    }

    /**
     * Formats the time for use. We might serve special demo output.
     */
    private fun formatTime(): CharSequence {
        if (FeatureFlags.demo.isDemoText())
            return "13:37"
        // With an override the time is built from the current moment in the default zone, not from
        // the tracked calendar.
        val calendar =
            if (hourOverride != null) {
                val cals = Calendar.getInstance()
                // The override fixes the hour and sets the minutes to zero; for example, an
                // override of 9 shows 9:00 in 24h mode.
                cals.set(Calendar.HOUR_OF_DAY, hourOverride!!)
                cals.set(Calendar.MINUTE, 0)
                cals
            } else {
                this.calendar
            }
        var text = DateFormat.format(timePattern, calendar)
        // showAmPm is set false in reloadFormats(), so this branch is reached only if showAmPm is
        // changed elsewhere.
        if (showAmPm) {
            val stringBuilder = SpannableStringBuilder().append(text)
            text = stringBuilder
            try {
                // The suffix is appended with its own text appearance span, so it can be styled
                // apart from the time.
                stringBuilder.append(" " + DateFormat.format("a", calendar), TextAppearanceSpan(context, R.style.ClockAmPmText), 0)
            } catch (e: UnsupportedOperationException) {
                // The am/pm suffix is left out
            }
        }
        return text
    }

    /**
     * Updates the clock to a new time zone, or to the default one for `null`.
     */
    private fun updateZone(timeZoneId: String?) {
        calendar = Calendar.getInstance(
                if (timeZoneId != null) TimeZone.getTimeZone(timeZoneId) else TimeZone.getDefault())
        // The offset is taken for the current moment, so it is not recomputed on a later
        // daylight-saving change.
        utcOffset = getUtcOffset(System.currentTimeMillis(), calendar.timeZone)
    }

    /**
     * Registers the observer of the 12h/24h time setting.
     */
    private fun registerSettingsObserver() {
        // Nothing is registered unless tracking has already started.
        if (registered) {
            context.contentResolver.registerContentObserver(Settings.System.getUriFor(Settings.System.TIME_12_24), true, settingsObserver)
        }
    }

    /**
     * Registers a time receiver.
     */
    private fun registerTimeReceiver() {
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_TIME_TICK)
        filter.addAction(Intent.ACTION_TIME_CHANGED)
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED)
        // The handler makes onReceive run on the thread that created this widget.
        context.registerReceiver(timeReceiver, filter, null /* broadcastPermission */, handler)
    }

    /**
     * Starts tracking, meaning any active state.
     */
    private fun startTracking() {
        // The flag guards against a second registration, which onTick() would otherwise cause on
        // each tick.
        if (!registered) {
            registered = true
            // When the clock is present always listen to updates. onRefresh()
            // will shut us off.
            registerTimeReceiver()
            // Rereads the default zone, since a zone change may have been missed while
            // unregistered.
            updateZone(null)
        }
    }

    /**
     * Stops tracking, the inverse of [startTracking].
     */
    private fun stopTracking() {
        if (registered) {
            unregisterTimeReceiver()
            // Reset only after a successful unregister, so a failure leaves the flag matching the
            // receiver.
            registered = false
        }
    }

    /**
     * Stops the updates.
     */
    override fun onRefresh() {
        // Tracking stops before deactivation; either way no further updates reach listeners.
        stopTracking()
        setActive(false)
    }

    /**
     * Starts the updates.
     */
    override fun onTick(time: Long) {
        startTracking()
        // Activating triggers an immediate update, so the text is fresh after being stopped.
        setActive(true)
    }

    /**
     * Adds a new listener.
     */
    fun addListener(listener: OnTickListener) {
        // Duplicates are ignored, so each listener is notified at most once per tick.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    /**
     * Removes a listener.
     */
    fun removeListener(listener: OnTickListener) {
        listeners.remove(listener)
    }

    /**
     * Formats and returns the system date.
     */
    fun formatDate(): CharSequence {
        return DateFormat.format(datePattern, calendar)
    }

    /**
     * Reloads all formats.
     */
    fun reloadFormats() {
        val preferences = host.preferences
        val locale = Locale.getDefault()
        preferences.getBoolean("dralalio.launcher.key.SHOW_CLOCK", true)
        preferences.getBoolean("dralalio.launcher.key.WEATHER_ENABLED", false)
        is24Hour = DateFormat.is24HourFormat(context)
        // The am/pm marker and spaces are stripped; in 12h mode, for example, a pattern like "h:mm
        // a" becomes "h:mm".
        timePattern = DateFormat
                .getBestDateTimePattern(locale, if (is24Hour) "HH:mm" else "h:mm")
                .replace("a", "") // We don't need am/pm info
                .replace(" ", "")
        showAmPm = false
        // Unlike timePattern, the short pattern keeps am/pm in 12h mode.
        shortTimePattern = if (is24Hour) "HH:mm" else "h:mm a"
        datePattern = DateFormat.getBestDateTimePattern(locale, "EEE, MMMd")
    }

    /**
     * Disposes of this resource.
     */
    override fun dispose() {
        // The time receiver goes with the settings observer, so nothing ticks a disposed clock.
        stopTracking()
        unregisterSettingsObserver()
    }

    /**
     * Formats the given time with the short time pattern.
     */
    fun formatTimeAt(time: Long): CharSequence {
        // Uses the default zone for the given instant, not the tracked calendar.
        return DateFormat.format(shortTimePattern, time)
    }

    /**
     * Formats the given time with the date pattern.
     */
    fun formatDateAt(time: Long): CharSequence {
        return DateFormat.format(datePattern, time)
    }

    fun getOffset() = utcOffset

    /**
     * The first call sets an hour chosen by the highest matching platform level, from 5 to 10; the
     * next call clears it.
     */
    fun toggleHourOverride() {
        hourOverride = if (hourOverride == null) when {
            SdkVersion.isAtLeastAndroid10 -> {
                10
            }
            SdkVersion.isAtLeastPie -> {
                9
            }
            SdkVersion.isAtLeastOreo || SdkVersion.isAtLeastOreoMr1 -> {
                8
            }
            SdkVersion.isAtLeastNougat || SdkVersion.isAtLeastNougatMr1 -> {
                7
            }
            SdkVersion.isAtLeastMarshmallow -> {
                6
            }
            else -> {
                5
            }
        } else {
            null
        }
        updateTime()
    }

    private fun unregisterSettingsObserver() {
        context.contentResolver.unregisterContentObserver(settingsObserver)
    }

    private fun unregisterTimeReceiver() {
        context.unregisterReceiver(timeReceiver)
    }

    companion object {

        /**
         * Retrieves the offset from UTC in milliseconds.
         */
        private fun getUtcOffset(time: Long, timeZone: TimeZone): Int {
            // Includes any daylight-saving offset in effect at that time, in milliseconds.
            return timeZone.getOffset(time)
        }
    }
}
