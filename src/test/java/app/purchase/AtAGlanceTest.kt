/*
 * Runs home in Robolectric against a SQLite-backed calendar provider, sticky battery broadcasts
 * and the BillingClient's static purchase list, then checks the top tile's clock, battery and
 * next-event text and the calendar settings that feed it. Calendars is registered under
 * CalendarContract.AUTHORITY in each test that needs it and answers from in-memory instances and
 * calendars tables, while addEvent times its rows from the real clock. Pro tests seed a purchase
 * and restore it before settings are touched. Settings open over home, are driven by tapping rows
 * by their text, and backToHome replays the back-key lifecycle across both controllers.
 */
package app.purchase

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.BatteryManager
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.CalendarContract
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.core.content.edit
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.idleMainUntil
import dralalio.launcher.launchHome
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.settings.openSettings
import dralalio.launcher.settings.tapRow
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** The at-a-glance tile at the top of home: clock, battery and the next calendar event. */
@RunWith(RobolectricTestRunner::class)
class AtAGlanceTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /** The device's calendar: instances in SQLite, so the app's selections apply as they are. */
    class Calendars : ContentProvider() {
        // SQLiteDatabase.create(null) gives an in-memory database, so each provider set up by a
        // test starts empty; the columns follow the names of CalendarContract's instances and
        // calendars.
        private val db = SQLiteDatabase.create(null).apply {
            execSQL("CREATE TABLE instances (event_id INTEGER, title TEXT, begin INTEGER, end INTEGER, startDay INTEGER," +
                    " endDay INTEGER, allDay INTEGER, calendar_id INTEGER, eventLocation TEXT, displayColor INTEGER, selfAttendeeStatus INTEGER)")
            execSQL("CREATE TABLE calendars (_id INTEGER, calendar_displayName TEXT, calendar_color INTEGER, account_name TEXT)")
        }
        override fun onCreate() = true
        // The first path segment picks the table: calendars goes to calendars and any other path
        // to instances. Grouping is off, and selection, arguments and sort order pass through
        // unchanged, so the app's own filters run as SQL.
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
            db.query(if (uri.pathSegments[0] == "calendars") "calendars" else "instances", projection, selection, args, null, null, sort)
        override fun insert(uri: Uri, values: ContentValues?): Uri? {
            // Inserts into the table named by the first segment and returns the given uri rather
            // than a row uri; SQLite's result, -1 for an unknown table, is ignored.
            db.insert(uri.pathSegments[0], null, values); return uri
        }
        override fun getType(uri: Uri): String? = null
        // Delete and update change nothing and report zero rows.
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    /**
     * Advances the paused main looper by one second of its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** Idles until [done], giving the app's IO and billing threads real time to finish. */
    private fun idleUntil(done: () -> Boolean) = idleMainUntil(Duration.ofSeconds(1), 60, done = done)

    /**
     * begin is now plus inMinutes minutes plus plusMillis, and end is one hour later; inMinutes =
     * 30 gives begin = now + 1_800_000 ms. It returns begin so a caller can time a wait from it.
     */
    private fun addEvent(id: Int, title: String, calendarId: Int, inMinutes: Int, declined: Boolean = false, plusMillis: Long = 0L): Long {
        val begin = System.currentTimeMillis() + inMinutes * 60_000L + plusMillis
        app.contentResolver.insert(Uri.parse("content://com.android.calendar/instances"), ContentValues().apply {
            put("event_id", id); put("title", title); put("begin", begin); put("end", begin + 3_600_000L)
            put("startDay", 0); put("endDay", 0); put("allDay", 0); put("calendar_id", calendarId)
            put("selfAttendeeStatus", if (declined) CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED else 1)
        })
        return begin
    }

    /**
     * Sticky, so a receiver that registers later still gets the last state; with a scale of 100,
     * level 45 is shown as 45%.
     */
    private fun battery(level: Int) = app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100))

    /**
     * Set by startHome; openSettings and backToHome both need it.
     */
    private lateinit var homeController: ActivityController<HomeActivity>

    private fun startHome(): HomeActivity {
        homeController = launchHome()
        idle()
        return homeController.get()
    }

    /** The store sells pro and the user restores it: home starts as a pro user's. */
    private fun startHomeAsPro(): HomeActivity {
        // Clears earlier purchases, then adds one PURCHASED order for PRO_SKU for restorePurchases
        // to find.
        BillingClient.reset()
        BillingClient.addPurchase(Purchase("order-1", listOf(BillingManager.PRO_SKU), 1L, "token-1",
            Purchase.PurchaseState.PURCHASED, false))
        val home = startHome()
        val billing = LauncherApplication.getOrCreateComponent(app).billingManager
        billing.restorePurchases()
        // proState is polled because the restore answers through the billing thread, not at once.
        assertTrue(idleUntil { billing.proState.isPro })
        return home
    }

    private fun openSettings() = homeController.openSettings().also { idle() }

    /** The back key on settings' root screen: settings finishes and home comes back to the front. */
    private fun backToHome(settings: ActivityController<SettingsActivity>) {
        // Key down and up make one full back press, after which settings must be finishing. The
        // controllers then replay the system's order: settings pauses, home restarts and resumes,
        // and settings stops and is destroyed.
        settings.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        settings.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(settings.get().isFinishing)
        settings.pause()
        homeController.restart().resume()
        settings.stop().destroy()
        idle()
    }

    /** Taps the view showing [text] under [root] (a settings row, a list entry or a dialog button). */
    private fun tap(root: View, text: String) {
        // Matches only shown TextViews, the first in depth order. The climb stops at the first
        // clickable ancestor or at a RecyclerView's direct child, and performClick must report the
        // click as handled.
        fun find(v: View): View? = when {
            v is TextView && v.text.toString() == text && v.isShown -> v
            v is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        var view = find(root)!!
        while (!view.isClickable && view.parent !is RecyclerView) view = view.parent as View
        assertTrue(view.performClick())
        idle()
    }

    /** Settings → Calendar → "Calendar events on home": the events dialog over settings. */
    private fun openEventsDialog(settings: SettingsActivity): View {
        val calendar = settings.getString(R.string.pref_home_widget_calendar)
        // Taps the Calendar row only when settings is not already on that screen by its title, so
        // a second call from within the Calendar screen still works.
        if (settings.findViewById<TextView>(R.id.settings_title).text.toString() != calendar) settings.tapRow(calendar)
        settings.tapRow(settings.getString(R.string.pref_calendar_home_events))
        return settings.dialogRoot
    }

    private fun HomeActivity.text(id: Int) = findViewById<TextView>(id)

    @Test
    fun tileShowsTimeBatteryAndNextEventAndFollowsChanges() {
        // A fresh provider per test, with the permission granted, so the tile may query it.
        Robolectric.setupContentProvider(Calendars::class.java, CalendarContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
        addEvent(1, "Dentist", calendarId = 1, inMinutes = 30)
        addEvent(2, "Skipped party", calendarId = 1, inMinutes = 10, declined = true)
        val component = LauncherApplication.getOrCreateComponent(app)
        component.preferences.edit { putBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", true) }
        val home = startHome()
        // as on a device, the battery state reaches the registered receiver through the main looper
        battery(45)
        // The wait ends on Dentist in 30 minutes: the declined party, though sooner, must not be
        // chosen.
        assertTrue(idleUntil { home.text(R.id.event_text_primary).text.toString() == "Dentist" })

        // The tile's clock must show the same text as the shared clock object.
        assertEquals(component.clock.currentText.toString(), home.text(R.id.clock).text.toString())
        assertEquals("45%", home.text(R.id.battery_text).text.toString())

        battery(44)
        idle()
        assertEquals("44%", home.text(R.id.battery_text).text.toString())

        val before = home.text(R.id.clock).text.toString()
        // the app reads the real clock, so the time moves by a zone change
        app.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "GMT+05:45"))
        idle()
        assertEquals(component.clock.currentText.toString(), home.text(R.id.clock).text.toString())
        assertFalse(before == home.text(R.id.clock).text.toString())
    }

    @Test
    fun eventShowsOnTheTickThatOpensItsWindow() {
        Robolectric.setupContentProvider(Calendars::class.java, CalendarContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
        // An event shows from twelve hours before it begins: this one's window opens in 30 s
        val opens = addEvent(1, "Flight", calendarId = 1, inMinutes = 12 * 60, plusMillis = 30_000L) - 12 * 3_600_000L
        LauncherApplication.getOrCreateComponent(app).preferences.edit { putBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", true) }
        val home = startHome()
        // The events load on the IO thread, well before the window opens
        Thread.sleep(2_000L)
        idle()
        // Before the window opens, the tile must not show Flight.
        assertFalse(home.text(R.id.event_text_primary).text.toString() == "Flight")
        // Sleeps until 500 ms after the window opens, or not at all if that moment has passed,
        // before the tick broadcast.
        Thread.sleep(maxOf(0L, opens - System.currentTimeMillis() + 500L))
        app.sendBroadcast(Intent(Intent.ACTION_TIME_TICK))
        assertTrue(idleUntil { home.text(R.id.event_text_primary).text.toString() == "Flight" })
    }

    @Test
    fun calendarFilterHidesTheChosenCalendar() {
        Robolectric.setupContentProvider(Calendars::class.java, CalendarContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
        addEvent(1, "Work meeting", calendarId = 1, inMinutes = 20)
        addEvent(2, "Gym", calendarId = 2, inMinutes = 40)
        // Calendar 1 is Work and calendar 2 is Sport; events refer to them by calendar_id.
        app.contentResolver.insert(Uri.parse("content://com.android.calendar/calendars"), ContentValues().apply {
            put("_id", 1); put("calendar_displayName", "Work"); put("account_name", "me")
        })
        app.contentResolver.insert(Uri.parse("content://com.android.calendar/calendars"), ContentValues().apply {
            put("_id", 2); put("calendar_displayName", "Sport"); put("account_name", "me")
        })
        val component = LauncherApplication.getOrCreateComponent(app)
        val home = startHomeAsPro()
        // Unfiltered, the sooner event, Work meeting in 20 minutes, leads.
        assertTrue(idleUntil { home.text(R.id.event_text_primary).text.toString() == "Work meeting" })

        // A pro user's events dialog: Enable turns events on, and the filter has its own button.
        val settings = openSettings()
        tap(openEventsDialog(settings.get()), app.getString(R.string.button_enable))
        assertTrue(component.preferences.getBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", false))
        val dialog = openEventsDialog(settings.get())
        assertTrue(shows(dialog, app.getString(R.string.button_keep_enabled)))
        tap(dialog, app.getString(R.string.pref_calendar_filter))
        // The filter list loads the calendars first, so it is polled until Work shows.
        assertTrue(idleUntil { shows(settings.get().dialogRoot, "Work") })
        tap(settings.get().dialogRoot, "Work")
        settings.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        settings.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))

        // With Work, id 1, filtered out, Gym in 40 minutes becomes next, and the filter preference
        // stores "1".
        assertTrue(idleUntil { home.text(R.id.event_text_primary).text.toString() == "Gym" })
        assertEquals("1", component.preferences.getString("dralalio.launcher.key.CALENDAR_ID_FILTER", ""))
        assertTrue(component.preferences.getBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", false))
    }

    @Test
    fun eventsDialogButtonsDoWhatTheySayForAnUnpaidUser() {
        BillingClient.reset()
        val component = LauncherApplication.getOrCreateComponent(app)
        // Reads the preference afresh on each call.
        val events = { component.preferences.getBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", false) }
        startHome()
        val settings = openSettings().get()
        val dialog = openEventsDialog(settings)
        // An unpaid user's dialog offers no filter button.
        assertFalse(shows(dialog, app.getString(R.string.pref_calendar_filter)))
        tap(dialog, app.getString(R.string.button_enable))
        assertTrue(events())
        // After Enable, the dialog has closed.
        assertFalse(shows(settings.dialogRoot, app.getString(R.string.pref_calendar_home_events)))

        tap(openEventsDialog(settings), app.getString(R.string.button_keep_enabled))
        assertTrue(events())
        tap(openEventsDialog(settings), app.getString(R.string.button_disable))
        assertFalse(events())
        // Once disabled, the dialog offers Keep disabled.
        assertTrue(shows(openEventsDialog(settings), app.getString(R.string.button_keep_disabled)))
    }

    @Test
    fun calendarTipAsksForTheCalendarAfterAVisitToSettings() {
        val component = LauncherApplication.getOrCreateComponent(app)
        component.preferences.edit { putBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", true) }
        val home = startHomeAsPro()
        val tip = app.getString(R.string.dialog_permission_required_calendar_appointments)
        // Events are on but READ_CALENDAR is not granted, so the tip must show.
        assertTrue(shows(home.window.decorView, tip))

        backToHome(openSettings())
        tap(home.window.decorView, tip)
        // After a visit to settings, the tip requests the permission itself, with no dialog left
        // open.
        assertEquals(listOf(Manifest.permission.READ_CALENDAR), shadowOf(home).lastRequestedPermission?.requestedPermissions?.toList())
        assertFalse(component.dialogManager.hasDialog())

        // Granted: the tip leaves home.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
        // The result is delivered to home by hand with the request's own code.
        home.onRequestPermissionsResult(shadowOf(home).lastRequestedPermission.requestCode,
            arrayOf(Manifest.permission.READ_CALENDAR), intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        assertFalse(shows(home.window.decorView, tip))
    }

    /**
     * Tells whether any shown TextView under v has exactly text, searching depth first.
     */
    private fun shows(v: View, text: String): Boolean = when {
        v is TextView && v.text.toString() == text && v.isShown -> true
        v is android.view.ViewGroup -> (0 until v.childCount).any { shows(v.getChildAt(it), text) }
        else -> false
    }
}
