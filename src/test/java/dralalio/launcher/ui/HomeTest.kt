/*
 * Tests the launcher's home screen under Robolectric. Before each test, two launchable apps are
 * installed through the shadow package manager, and an ACTION_PACKAGE_ADDED broadcast tells the
 * launcher model about each. A test seeds feeds or preferences through the app component, starts
 * HomeActivity and then drives it. Input comes from synthetic FAB touches, row clicks, settings
 * taps and a notification listener. Each test then checks the component's page, home rows, feeds
 * or database. The recycler is laid out at phone size before any of its rows are read. The
 * controller is closed after each test, so no started activity carries over into the next one.
 */
package dralalio.launcher.ui

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Process
import android.service.notification.NotificationListenerService.Ranking
import android.service.notification.NotificationListenerService.RankingMap
import android.service.notification.StatusBarNotification
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.notification.NotificationListener
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.settings.openSettings
import dralalio.launcher.settings.tapRow
import org.robolectric.Robolectric
import org.robolectric.util.ReflectionHelpers
import app.purchase.ClockHsi
import app.purchase.HomeInfoHsi
import app.purchase.HsiType
import app.purchase.ItemInfo
import app.purchase.ItemOrigin
import com.google.android.material.floatingactionbutton.FloatingActionButton
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.idleMainUntil
import dralalio.launcher.launchHome
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Home as the app starts it: the HOME intent opening HomeActivity over the test's installed apps. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by startHome; a test that never starts home leaves it unset, and close checks for that.
     */
    private lateinit var controller: ActivityController<HomeActivity>
    private val home get() = controller.get()
    /**
     * Read again on each use from the application-wide component, so the tests and the activity
     * share the same model and settings.
     */
    private val component: AppComponent get() = LauncherApplication.getOrCreateComponent(app)

    /**
     * 600 ms of main-looper time, enough for broadcasts, posted work and the long-press timeout
     * below.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))

    /** A home left started would be recreated by a later test's night-mode change (AppCompat keeps it). */
    @After
    fun close() {
        if (::controller.isInitialized) controller.close()
    }

    private fun idleUntil(done: () -> Boolean) = idleMainUntil(Duration.ofMillis(600), done = done)

    /** Installs a launchable app; the package broadcast tells the model. */
    private fun install(packageName: String, label: String): ComponentName {
        // The class name is derived from the package, so "com.example.alpha" gives
        // "com.example.alpha.Main".
        val cn = ComponentName(packageName, "$packageName.Main")
        val pm = shadowOf(app.packageManager)
        // The label is set on both the activity and its application, so "Alpha" shows whichever
        // label the launcher reads.
        pm.addActivityIfNotPresent(cn).apply {
            nonLocalizedLabel = label
            applicationInfo.nonLocalizedLabel = label
        }
        // The MAIN/LAUNCHER filter is what makes the activity count as launchable.
        pm.addIntentFilterForActivity(cn, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        // The broadcast carries a package: URI, and the idle lets the receivers update the model
        // before the test goes on.
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$packageName")))
        idle()
        return cn
    }

    /**
     * Matches by package only; first throws if the model has not picked up the app.
     */
    private fun item(cn: ComponentName): ItemInfo = component.launcherModel.items.first { it.itemDescriptor.packageName == cn.packageName }

    /**
     * The home screen's rows as the settings object computes them, separate from the views on
     * screen.
     */
    private fun rows() = component.settings.homeScreen.hsiList()

    private fun rowView(label: String): View? {
        val list = home.recyclerView
        // Laying out at 1080×1920 makes the recycler create its rows; without it childCount stays
        // 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        // A row matches when any TextView inside it reads exactly the label; null when no laid-out
        // row does.
        return (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { label in texts(it) }
    }

    /** The row of a shown sheet (dialog) that reads [text]. */
    private fun sheetRow(text: Int): View {
        // A depth-first search returns the first TextView with that string, and the !! below fails
        // if the sheet does not show it.
        fun find(v: View): View? = when {
            v is TextView && v.text.toString() == home.getString(text) -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        var view = find(home.dialogRoot)!!
        // Climbs to the recycler's direct child, because the row's click handler is on that view,
        // not on the text.
        while (view.parent !is RecyclerView) view = view.parent as View
        return view
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun startHome(): HomeActivity {
        controller = launchHome()
        idle()
        return home
    }

    /**
     * Each pair is a time offset in ms and a y position. The first pair becomes DOWN, the last UP
     * and any in between MOVE, all at x = 10.
     */
    private fun touchFab(vararg points: Pair<Long, Float>) {
        val fab = home.findViewById<FloatingActionButton>(R.id.large_fab)
        val start = SystemClock.uptimeMillis()
        points.forEachIndexed { i, (time, y) ->
            val action = when (i) {
                0 -> MotionEvent.ACTION_DOWN
                points.lastIndex -> MotionEvent.ACTION_UP
                else -> MotionEvent.ACTION_MOVE
            }
            // Every event shares the same down time, and its event time is start plus its offset.
            fab.dispatchTouchEvent(MotionEvent.obtain(start, start + time, action, 10f, y, 0))
        }
        idle()
    }

    private fun longPressFab() {
        val down = SystemClock.uptimeMillis()
        // Only DOWN is sent, with no UP, so the idle that follows runs past the platform
        // long-press timeout while the finger stays down.
        home.findViewById<FloatingActionButton>(R.id.large_fab).dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10f, 100f, 0))
        idle()
    }

    /**
     * y goes from 900 to 100 in 30 ms: a fast upward swipe.
     */
    private fun flingFab() = touchFab(0L to 900f, 10L to 700f, 20L to 400f, 30L to 100f)

    /**
     * DOWN and UP at the same point 50 ms apart: a tap.
     */
    private fun tapFab() = touchFab(0L to 100f, 50L to 100f)

    private lateinit var alpha: ComponentName
    private lateinit var beta: ComponentName

    @Before
    fun installApps() {
        alpha = install("com.example.alpha", "Alpha")
        beta = install("com.example.beta", "Beta")
        // Committed before any test starts home, so the activity reads it at start.
        component.preferences.edit().putBoolean("dralalio.launcher.key.GOOGLE_BUTTON", true).commit()
    }

    @Test
    fun homeShowsGlanceTileFavouriteMostUsedAndFab() {
        // Alpha is pinned and Beta gets one launch, so each should appear as a different row type.
        component.feedManager.pinnedFeed.addItems(listOf(item(alpha)))
        component.feedManager.onItemLaunched(item(beta))
        startHome()

        // The clock row comes before every app row.
        assertTrue(rows().first() is ClockHsi)
        val homeRows = rows().filterIsInstance<HomeInfoHsi>()
        // single fails if the app appears in no home row or in more than one.
        assertEquals(HsiType.PINNED, homeRows.single { it.item() == item(alpha) }.type())
        assertEquals(HsiType.MOST_USED, homeRows.single { it.item() == item(beta) }.type())
        assertTrue(home.findViewById<FloatingActionButton>(R.id.large_fab).isOrWillBeShown)
    }

    @Test
    fun tappingAnAppTileLaunchesIt() {
        component.feedManager.pinnedFeed.addItems(listOf(item(alpha)))
        startHome()
        rowView("Alpha")!!.performClick()
        // The click starts Alpha's component through the application.
        assertEquals(alpha, shadowOf(app).nextStartedActivity.component)
        // The launch makes it the most recently used app.
        assertEquals(item(alpha), component.feedManager.mostUsedFeed.items.first())
    }

    @Test
    fun fabTapFlingAndLongPressRunTheirActions() {
        // The tap action is stored as the item's index in the model, so a tap should start Beta.
        component.preferences.edit().putInt("dralalio.launcher.key.FAB_TAP_ACTION", item(beta).itemModel.getIndex()).commit()
        startHome()
        tapFab()
        assertEquals(beta, shadowOf(app).nextStartedActivity.component)

        // An upward fling runs the swipe action: by default the app drawer.
        flingFab()
        // The fling needs no further idling because touchFab already idles.
        assertEquals(ItemOrigin.ALL, component.settings.currentPage())
        // There the FAB shows the search icon, and its tap opens the search.
        tapFab()
        assertEquals(ItemOrigin.SEARCH, component.settings.currentPage())

        // Leaves search before the long press.
        home.onBackPressed()
        // A long press opens the FAB's options: the icon option gives the FAB the fixed icon.
        longPressFab()
        sheetRow(R.string.fab_option_fixed_icon).performClick()
        val fab = home.findViewById<FloatingActionButton>(R.id.large_fab)
        // The icon change is applied asynchronously, so the test waits until the drawable comes
        // from that resource.
        assertTrue(idleUntil { shadowOf(fab.drawable).createdFromResId == R.drawable.ic_niagara_outlined })
        // The tap-action option opens its picker.
        longPressFab()
        sheetRow(R.string.fab_option_tap_action).performClick()
        idle()
        // The tap-action picker is a launcher page, not a separate activity.
        assertEquals(ItemOrigin.FAB, component.settings.currentPage())
    }

    @Test
    fun leavingSettingsOpenedFromSearchReturnsToTheHomeScreen() {
        startHome()
        flingFab()
        tapFab()
        // Typing this command into the search field starts SettingsActivity.
        home.findViewById<EditText>(R.id.toolbar_text).setText("/settings")
        idle()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        settings.get().onBackPressed()
        idle()
        // After settings is left with back, home must be on its home page and show the FAB again.
        assertEquals(ItemOrigin.HOME, component.settings.currentPage())
        assertTrue(home.findViewById<FloatingActionButton>(R.id.large_fab).isOrWillBeShown)
        settings.close()
    }

    @Test
    fun allAppsRowShowsTheDotOfAnAppWithANotification() {
        startHome()
        flingFab()
        assertTrue(idleUntil { rowView("Alpha") != null })
        val dot = { rowView("Alpha")!!.findViewById<View>(R.id.badge).visibility }
        assertEquals(View.GONE, dot())

        // The system binds the notification listener and posts a notification of Alpha.
        component.preferences.edit().putBoolean("dralalio.launcher.key.NOTIFICATION_DOTS", true).commit()
        // Binding is simulated by creating the service and calling onListenerConnected by hand.
        val listener = Robolectric.buildService(NotificationListener::class.java).create().get()
        listener.onListenerConnected()
        // The notification uses channel "chat", which matches the ranking's channel below.
        val sbn = StatusBarNotification(alpha.packageName, alpha.packageName, 1, null, 0, 0,
            Notification.Builder(app, "chat").setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("Ann").build(),
            Process.myUserHandle(), null, System.currentTimeMillis())
        // Ranking has no public setters, so its key, importance and channel are set by reflection;
        // the key must equal sbn.key for the ranking map to match.
        val ranking = Ranking().also {
            ReflectionHelpers.setField(it, "mKey", sbn.key)
            ReflectionHelpers.setField(it, "mImportance", NotificationManager.IMPORTANCE_DEFAULT)
            ReflectionHelpers.setField(it, "mChannel", NotificationChannel("chat", "Chat", NotificationManager.IMPORTANCE_DEFAULT))
        }
        // Registers the notification as active, so the listener's lookups of active notifications
        // find it.
        shadowOf(listener).addActiveNotification(sbn)
        listener.onNotificationPosted(sbn, RankingMap(arrayOf(ranking)))
        assertTrue(idleUntil { dot() == View.VISIBLE })
    }

    /** The list's rows as laid out phone-sized, each with the texts it shows. */
    private fun laidOutRows(): List<Pair<View, List<String>>> {
        // Called only for its side effect of measuring and laying out the list.
        rowView("")
        val list = home.recyclerView
        return (0 until list.childCount).map { list.getChildAt(it).let { v -> v to texts(v) } }
    }

    @Test
    fun gridLayoutSwitchPutsHomeAppsInColumnsAndHiddenAppsSuggestUserApps() {
        component.feedManager.pinnedFeed.addItems(listOf(item(alpha), item(beta)))
        startHome()
        // Settings → Look → Grid layout, then back to home
        val settings = controller.openSettings()
        settings.get().tapRow(home.getString(R.string.pref_category_look))
        settings.get().tapRow(home.getString(R.string.pref_grid_layout))
        // Two backs leave Look and then the settings list.
        settings.get().onBackPressed()
        settings.get().onBackPressed()
        settings.pause().stop().destroy()
        // Home is restarted and resumed so it rebuilds the list with the new layout.
        controller.restart().resume()
        idle()
        // The two app tiles share a row; the clock spans it
        val alphaTile = rowView("Alpha")!!
        val betaTile = rowView("Beta")!!
        // Same top but different left means the two tiles sit side by side in one row.
        assertEquals(alphaTile.top, betaTile.top)
        assertNotEquals(alphaTile.left, betaTile.left)
        // The first row, the clock, spans the full 1080 px width.
        assertEquals(1080, laidOutRows().first().first.width)

        // Hidden apps: with the grid, user apps are suggested too, above the whole list; each row spans the grid
        val again = controller.openSettings()
        again.get().tapRow(home.getString(R.string.pref_category_features))
        again.get().tapRow(home.getString(R.string.category_blacklist))
        again.pause().stop().destroy()
        controller.restart().resume()
        // Alpha shows up in two rows: its home tile and its entry in the hidden-apps list.
        assertTrue(idleUntil { laidOutRows().count { "Alpha" in it.second } == 2 })
        // Every laid-out row spans the full width, including when the grid is on.
        assertTrue(laidOutRows().all { it.first.width == 1080 })
    }

    @Test
    fun homeLauncherAndBackReturnToTheHomeScreen() {
        startHome()
        assertEquals(ItemOrigin.HOME, component.settings.currentPage())
        component.settings.showAllApps()
        // A HOME intent, delivered through onNewIntent, returns from the app drawer to the home
        // page.
        controller.newIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
        assertEquals(ItemOrigin.HOME, component.settings.currentPage())

        component.settings.showAllApps()
        // A LAUNCHER intent does the same.
        controller.newIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
        assertEquals(ItemOrigin.HOME, component.settings.currentPage())

        component.settings.showAllApps()
        home.onBackPressed()
        assertEquals(ItemOrigin.HOME, component.settings.currentPage())
        // Back on home keeps the home activity.
        home.onBackPressed()
        assertFalse(home.isFinishing)
    }

    @Test
    fun favouritesPersistInTheFeedTableAndHomeFollows() {
        startHome()
        val pinned = component.feedManager.pinnedFeed
        // Reads the stored keys on the IO dispatcher and blocks until they are returned.
        val saved = { runBlocking(Dispatchers.IO) { component.database.feedStore.getFeedItemKeys(4, 0) } }

        pinned.addItems(listOf(item(alpha)))
        // Writes reach the database asynchronously, so the test polls until the stored keys list
        // only Alpha.
        assertTrue(idleUntil { saved() == listOf(item(alpha).itemModel) })
        assertTrue(rows().any { it is HomeInfoHsi && it.item() == item(alpha) && it.type() == HsiType.PINNED })

        pinned.onItemsRemoved(listOf(item(alpha)))
        // Removing Alpha empties the table and drops every pinned home row.
        assertTrue(idleUntil { saved().isEmpty() })
        assertFalse(rows().any { it is HomeInfoHsi && it.type() == HsiType.PINNED })
    }

    @Test
    fun rotationLockThemeAndFullscreen() {
        startHome()
        // The orientation is locked to NOSENSOR.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, home.requestedOrientation)
        // The home theme shows the wallpaper behind the list.
        val shows = home.theme.obtainStyledAttributes(intArrayOf(android.R.attr.windowShowWallpaper))
        assertTrue(shows.getBoolean(0, false))
        // The TypedArray is recycled after use.
        shows.recycle()

        // Hiding the status bar is pro: the pref alone keeps it, a fullscreen request hides it.
        component.preferences.edit().putBoolean("dralalio.launcher.key.HIDE_STATUS_BAR", true).commit()
        idle()
        // Setting the preference alone leaves immersive mode off.
        assertFalse(home.immersiveEnabled)
        home.setFullscreen(true)
        assertTrue(home.immersiveEnabled)
        // The fullscreen request also sets the FULLSCREEN flag in the decor view's system UI
        // visibility.
        assertNotEquals(0, home.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN)
    }
}
