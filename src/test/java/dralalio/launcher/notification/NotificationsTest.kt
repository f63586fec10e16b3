/*
 * Checks the notification listener service as the system binds it, and how the app's notifier
 * reflects what it receives. Tests build StatusBarNotifications for one package and user and hand
 * them to a listener with rankings made through reflection. connect() turns dots on before
 * onListenerConnected, and post() adds a notification to the shadow's active list before reporting
 * it. The notifier is read back through the shared component by ControllerKey. The cases cover
 * dots, the low-priority batch window, a tile's content tap, relative time refresh, and an active
 * media session paired with its notification on home.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.os.Looper
import android.os.Process
import android.service.notification.NotificationListenerService.Ranking
import android.service.notification.NotificationListenerService.RankingMap
import android.service.notification.StatusBarNotification
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.edit
import app.purchase.ControllerKey
import app.purchase.MediaTile
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.launchHome
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone
import kotlinx.coroutines.runBlocking

/** The notification listener as the system binds it, feeding the app's notifier. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val component: AppComponent = LauncherApplication.getOrCreateComponent(app)
    /**
     * Built and created like a bound service. shownAt builds its own listeners instead.
     */
    private val listener = Robolectric.buildService(NotificationListener::class.java).create().get()
    private val pkg = "com.example.chat"
    /**
     * The key under which the notifier's answers for pkg and the current user are read.
     */
    private val key = ControllerKey(pkg, Process.myUserHandle())

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    /**
     * Package and op package are the same, with no tag and the current time as post time; id tells
     * notifications of one package apart.
     */
    private fun sbn(id: Int, notification: Notification, packageName: String = pkg) = StatusBarNotification(
        packageName, packageName, id, null, 0, 0, notification, Process.myUserHandle(), null, System.currentTimeMillis())

    /** The system's ranking for the posted notifications (channel and importance). */
    private fun rankings(vararg sbns: StatusBarNotification, importance: Int = NotificationManager.IMPORTANCE_DEFAULT) =
        RankingMap(sbns.map { n ->
            Ranking().also {
                // Ranking exposes no setters, so its fields are written by reflection. mKey must
                // equal the notification's key for the map to match the ranking to it.
                ReflectionHelpers.setField(it, "mKey", n.key)
                ReflectionHelpers.setField(it, "mImportance", importance)
                ReflectionHelpers.setField(it, "mChannel", NotificationChannel("chat", "Chat", importance))
            }
        }.toTypedArray())

    private fun post(sbn: StatusBarNotification, importance: Int = NotificationManager.IMPORTANCE_DEFAULT,
                     service: NotificationListener = listener) {
        // Added to the shadow's active list before the post callback, so a listener that reads
        // activeNotifications while handling the post finds it.
        shadowOf(service).addActiveNotification(sbn)
        service.onNotificationPosted(sbn, rankings(sbn, importance = importance))
        idle()
    }

    /**
     * Auto-cancel is set so a content tap dismisses the notification; the content intent is
     * optional.
     */
    private fun message(text: String, intent: PendingIntent? = null) = Notification.Builder(app, "chat")
        .setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("Ann").setContentText(text)
        .setContentIntent(intent).setAutoCancel(true).build()

    private fun connect(service: NotificationListener = listener) {
        // Dots are switched on before onListenerConnected runs.
        component.preferences.edit { putBoolean("dralalio.launcher.key.NOTIFICATION_DOTS", true) }
        service.onListenerConnected()
        idle()
    }

    @Test
    fun dotFollowsPostedAndRemovedNotifications() {
        connect()
        val sbn = sbn(1, message("hello"))
        post(sbn)
        assertTrue(component.notifier.hasNotifications(key))

        // A removal with a null ranking map clears this package's one notification from the
        // notifier.
        listener.onNotificationRemoved(sbn, null, 1)
        idle()
        assertFalse(component.notifier.hasNotifications(key))
    }

    @Test
    fun lowPriorityNotificationsWaitInsideTheWindowOnly() {
        // Batching is on, and shownAt posts each promo at low importance.
        component.preferences.edit { putBoolean("dralalio.launcher.key.BATCH_LOW_PRIORITY_NOTIFICATIONS", true) }
        val promo = { id: Int -> sbn(id, Notification.Builder(app, "chat").setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("Sale").setCategory(Notification.CATEGORY_PROMO).build()) }

        assertFalse("held back until 19:00", shownAt(12, promo(1)))
        // after 19:00 the next window is tomorrow's, so the notification shows at once
        assertTrue(shownAt(20, promo(2)))
    }

    @Test
    fun tileTapFiresItsIntentAndDismissCancels() {
        connect()
        val intent = PendingIntent.getActivity(app, 0, Intent("com.example.OPEN_CHAT"), PendingIntent.FLAG_IMMUTABLE)
        val sbn = sbn(3, message("tap me", intent))
        post(sbn)
        // loadNotifications suspends, so runBlocking waits for the tiles; single() requires
        // exactly one tile for the key.
        val tile = runBlocking { component.notifier.loadNotifications(component, key) }.single()

        // onContentClick reports true and sends the content intent, which Robolectric records as
        // the next started activity.
        assertTrue(tile.entry.onContentClick(component, View(app)))
        assertEquals("com.example.OPEN_CHAT", shadowOf(app).nextStartedActivity.action)
        idle()
        // auto-cancel: the tap dismissed it through the listener
        assertTrue(listener.activeNotifications.none { it.key == sbn.key })
    }

    @Test
    fun relativeTimeOfAPastMomentIsRedoneWhenItsUnitIsFull() {
        val now = System.currentTimeMillis()
        // age to the wait for the next unit: "now" at 50 s, "5m" at 5 min 5 s, "2h" at 2 h 10 min, "1y" at a year and a day
        for ((age, due) in listOf(50_000L to 10_000L, 305_000L to 55_000L, 7_800_000L to 3_000_000L,
                366 * 86_400_000L to 362 * 86_400_000L)) {
            // Each formatter is made for a moment age ms ago and its text is read. It is then
            // asked 1 s before and 1 s after the due time: for 305 s, 305 + 55 = 360 s, when 5m
            // turns to 6m.
            val formatter = RelativeTimeFormatter(app, now - age).also { it.relativeText }
            assertFalse("$age", formatter.needsRefresh(now + due - 1000))
            assertTrue("$age", formatter.needsRefresh(now + due + 1000))
        }
    }

    private fun track(title: String, artist: String) = MediaMetadata.Builder()
        .putString(MediaMetadata.METADATA_KEY_TITLE, title).putString(MediaMetadata.METADATA_KEY_ARTIST, artist).build()

    /** The texts home's list shows, laid out in a phone-sized window. */
    private fun homeTexts(home: HomeActivity): List<String> {
        val list = home.recyclerView
        // Measuring and laying out at 1080 by 1920 makes the list bind its visible rows, so their
        // texts can be read in order.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        fun texts(view: View): List<String> = when (view) {
            is TextView -> if (view.isShown) listOf(view.text.toString()) else emptyList()
            is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
        return texts(list)
    }

    @Test
    fun activeMediaSessionIsPairedWithItsNotificationAndHomeShowsItsTrack() {
        // Home is already running before the listener connects and the session is reported.
        val home = launchHome().get()
        connect()
        val controller = MediaSession(app, "player").controller
        // The controller reports the app's own package, which is also the package of the transport
        // notification posted next.
        shadowOf(controller).setPackageName(app.packageName)
        shadowOf(controller).setMetadata(track("Blue Train", "John Coltrane"))

        post(sbn(4, Notification.Builder(app, "chat").setSmallIcon(android.R.drawable.ic_dialog_info)
            .setCategory(Notification.CATEGORY_TRANSPORT).build(), app.packageName))
        // Both the transport notification and the session for the same package are now present, so
        // the notifier can pair them, and home's tile shows the result.
        listener.onActiveSessionsChanged(listOf(controller))
        idle()

        // The media tile on home: the title in its title line, the artist below.
        val shown = homeTexts(home)
        assertTrue(shown.toString(), shown.containsAll(listOf("Blue Train", "John Coltrane")))
        assertTrue(shown.toString(), shown.indexOf("Blue Train") < shown.indexOf("John Coltrane"))
        // The session has reported no playback state: its button offers play
        val play = home.recyclerView.findViewById<ImageView>(R.id.action_play)
        assertSame((home.recyclerView.findContainingViewHolder(play) as MediaTile).playIcon, play.drawable)

        // A metadata change on the live session reaches home's tile without a new post.
        shadowOf(controller).executeOnMetadataChanged(track("Giant Steps", "John Coltrane"))
        idle()
        assertTrue(homeTexts(home).toString(), "Giant Steps" in homeTexts(home))
    }

    /**
     * Posts [sbn] as low priority to a listener bound while the wall clock reads [hour] o'clock and
     * tells whether it shows at once. The batcher reads the real clock, which Robolectric's clock
     * does not move, so the hour is set through the default time zone.
     */
    private fun shownAt(hour: Int, sbn: StatusBarNotification): Boolean {
        val zone = TimeZone.getDefault()
        // The current UTC hour, from which the zone offset that makes the local hour equal hour is
        // derived.
        val utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC"))[Calendar.HOUR_OF_DAY]
        // The offset stays within -12 to +11 hours. With UTC at 15 and hour 12, floorMod(9, 24) -
        // 12 = -3 and 15 - 3 = 12. For hour 20, floorMod(17, 24) - 12 = 5 and 15 + 5 = 20.
        TimeZone.setDefault(SimpleTimeZone((Math.floorMod(hour - utcHour + 12, 24) - 12) * 3_600_000, "test"))
        try {
            // A fresh service per call connects while the shifted zone is in effect.
            val service = Robolectric.buildService(NotificationListener::class.java).create().get()
            connect(service)
            post(sbn, NotificationManager.IMPORTANCE_LOW, service)
            // Whether the notifier already shows the package's notifications, read before the zone
            // is restored.
            return component.notifier.hasNotifications(key)
        } finally {
            // Restored in finally, so a failure does not leave a shifted default zone for later
            // tests.
            TimeZone.setDefault(zone)
        }
    }
}
