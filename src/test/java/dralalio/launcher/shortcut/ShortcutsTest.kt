/*
 * Tests how the launcher collects app shortcuts from LauncherApps into its database and lists,
 * under Robolectric with the StartingLauncherApps shadow installed. Shortcuts are built against
 * HomeActivity and handed to the LauncherApps shadow. shortcutManager.onTick or
 * CheckShortcutsChangedTask then syncs them into the shortcut DAO, which rows() reads on the IO
 * dispatcher. Before each test the shadow is granted shortcut host permission. UI steps idle the
 * main looper with settle, lay home's RecyclerView out at phone size, and find rows by their exact
 * text before clicking them.
 */
package dralalio.launcher.shortcut

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import android.content.pm.PackageInfo
import android.graphics.Paint
import android.os.Process
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.settings.SettingsActivity
import org.junit.Assert.assertFalse
import org.robolectric.shadows.ShadowUserManager
import android.net.Uri
import android.os.Looper
import android.os.UserHandle
import android.os.UserManager
import android.widget.TextView
import app.purchase.AppInfoItem
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.idleMainUntil
import dralalio.launcher.launchHome
import dralalio.launcher.ui.HomeActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLauncherApps
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.lang.reflect.Proxy
import java.time.Duration

/** App shortcuts from LauncherApps, created and pinned shortcuts, as the app joins them. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StartingLauncherApps::class])
class ShortcutsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val component get() = LauncherApplication.getOrCreateComponent(app)
    /**
     * Fetched on each use, so after ShadowLauncherApps.reset the same getter reaches the reset
     * shadow.
     */
    private val launcherApps get() = shadowOf(app.getSystemService(LauncherApps::class.java))

    /**
     * runBlocking on Dispatchers.IO runs the database read off the main thread and blocks the test
     * until the rows return.
     */
    private fun rows() = runBlocking(Dispatchers.IO) { component.database.shortcutDao.getAllEntities() }

    /**
     * Passes Duration.ZERO and the condition to idleMainUntil. Callers assert its result.
     */
    private fun idleUntil(done: () -> Boolean) = idleMainUntil(Duration.ZERO, done = done)

    /**
     * Each shortcut gets the label "Label <id>" and a view intent under HomeActivity. The disabled
     * message is set only when given, and pinned adds a flag by reflection because the builder
     * offers no pinned setter.
     */
    private fun shortcut(id: String, pinned: Boolean = false, disabledMessage: String? = null) =
        ShortcutInfo.Builder(app, id).setShortLabel("Label $id")
            .setActivity(ComponentName(app, HomeActivity::class.java))
            .setIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/$id")))
            .apply { if (disabledMessage != null) setDisabledMessage(disabledMessage) }
            .build().also {
                // FLAG_PINNED: pinned by the user on this launcher.
                if (pinned) ReflectionHelpers.callInstanceMethod<Any>(it, "addFlags", ClassParameter.from(Int::class.javaPrimitiveType, 2))
            }

    @Before
    fun grantShortcutHost() {
        // LauncherApps refuses shortcut queries from a launcher without host permission, so every
        // test starts with it granted.
        launcherApps.setHasShortcutHostPermission(true)
    }

    @Test
    fun shortcutsAreSyncedListedForTheirAppAndARemovedOneIsDropped() {
        // compose is built pinned and carries a disabled message, while inbox is neither.
        launcherApps.addDynamicShortcut(shortcut("compose", pinned = true, disabledMessage = "Account removed"))
        launcherApps.addDynamicShortcut(shortcut("inbox"))
        val manager = component.shortcutManager
        // A single onTick runs the sync, then the test waits until both ids are stored.
        manager.onTick(0)
        assertTrue(idleUntil { rows().map { it.shortcutId }.toSet() == setOf("compose", "inbox") })

        val home = component.launcherModel.items.filterIsInstance<AppInfoItem>()
            .first { it.component.className == HomeActivity::class.java.name }
        // Both shortcuts are stored, yet only compose, the one built with pinned = true, is
        // expected in this app's list.
        val listed = manager.itemsFor(home).filterIsInstance<StoredShortcutItem>()
        assertEquals(listOf("compose"), listed.map { it.id })

        // The shortcut is disabled by its app: the system's message is shown.
        manager.showShortcutErrorMessage(listed.single())
        // The toast shows the message set with setDisabledMessage, not a text of the launcher's
        // own.
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "Account removed" })

        // reset clears the shadow's shortcuts and permission, so permission is granted again and
        // only inbox is re-added, leaving compose gone from LauncherApps.
        ShadowLauncherApps.reset()
        launcherApps.setHasShortcutHostPermission(true)
        launcherApps.addDynamicShortcut(shortcut("inbox"))
        // After the task is constructed with the manager and LauncherApps, the stored rows are
        // expected to become exactly inbox.
        CheckShortcutsChangedTask(component, manager, component.launcherApps)
        assertTrue(idleUntil { rows().map { it.shortcutId } == listOf("inbox") })
    }

    /** Taps the list row that shows [text]. */
    private fun tapRow(root: View, text: String) {
        // Climbs to the RecyclerView's direct child so the whole row is clicked. Throws if no
        // TextView shows the text.
        var row = find(root, text)!!
        while (row.parent !is RecyclerView) row = row.parent as View
        row.performClick()
        settle()
    }

    /**
     * Depth-first, returning the first TextView whose text equals the given text exactly.
     */
    private fun find(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    /**
     * Collects the text of every TextView below the view, depth-first in child order.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Ten rounds of 100 ms looper idling, each followed by a 20 ms real sleep, so work on other
     * threads has time to post back to the main thread.
     */
    private fun settle() = repeat(10) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }

    /** The list home shows now, laid out as on a phone. */
    private fun list(home: HomeActivity): RecyclerView = home.recyclerView.also {
        // Settled first so the adapter holds the latest items before measuring.
        settle()
        it.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        it.layout(0, 0, 1080, 1920)
    }

    /** Settings → Features → Add shortcut, from home: the page opens on home. */
    private fun openAddShortcutPage(home: HomeActivity) {
        home.openSettings()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        val rows = settings.findViewById<RecyclerView>(R.id.settings_list)
        rows.measure(0, 0)
        // Tall layout so rows further down the settings list are created and can be found.
        rows.layout(0, 0, 480, 4000)
        tapRow(rows, settings.getString(R.string.pref_category_features))
        // Laid out again because the tap replaced the rows with the Features screen's.
        rows.measure(0, 0)
        rows.layout(0, 0, 480, 4000)
        tapRow(rows, settings.getString(R.string.pref_add_shortcut))
        // The page opens on home, as the component's settings screen shows.
        assertTrue(component.settings.screen is AddShortcutPage)
    }

    @Test
    fun aLegacyShortcutFromAnAppsConfigActivityIsListedInAllAppsAndKeptAfterARestart() {
        val user = Process.myUserHandle()
        // Registers one shortcut config activity for the current user, the only item on the
        // add-shortcut page.
        launcherApps.addShortcutConfigActivity(user, StartingLauncherApps.activity(app, ComponentName(app, "dralalio.launcher.NewCall"), "New call", user))
        var home = launchHome().get()
        openAddShortcutPage(home)
        // The page's one config activity (unresolved here, it is labelled with its package).
        list(home).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        settle()
        // The click starts the config activity for a result with ACTION_CREATE_SHORTCUT.
        val request = shadowOf(home).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_SHORTCUT, request.intent.action)

        // The config activity answers with a legacy shortcut whose intent names no app, as dial shortcuts come.
        @Suppress("DEPRECATION")
        val result = Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, "Call Anna")
            .putExtra(Intent.EXTRA_SHORTCUT_INTENT, Intent(Intent.ACTION_DIAL, Uri.parse("tel:123")))
        // Hands home the config activity's answer for the same request intent.
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, result)
        assertTrue(idleUntil { rows().any { it.label == "Call Anna" } })
        settle()
        component.settings.showAllApps()
        assertTrue("Call Anna" in texts(list(home)))

        // The application is terminated and home launched again, so the shortcut must come back
        // from the database and still start the dial intent when tapped.
        app.onTerminate()
        home = launchHome().get()
        component.settings.showAllApps()
        tapRow(list(home), "Call Anna")
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, started.action)
        assertEquals("tel:123", started.dataString)
    }

    @Test
    fun aStoredShortcutTappedOnTheAddShortcutPageIsPinnedAgain() {
        launcherApps.addDynamicShortcut(shortcut("compose", pinned = true))
        component.shortcutManager.onTick(0)
        assertTrue(idleUntil { rows().any { it.shortcutId == "compose" } })
        val home = launchHome().get()
        openAddShortcutPage(home)
        // What the main thread throws while the tap is handled.
        val thrown = mutableListOf<Throwable>()
        // Robolectric runs the main looper on the test thread, so swapping this thread's handler
        // collects what the tap throws instead of failing elsewhere.
        val thread = Thread.currentThread()
        val before = thread.uncaughtExceptionHandler
        thread.setUncaughtExceptionHandler { _, e -> thrown += e }
        try {
            tapRow(list(home), "Label compose")
        } finally {
            // Restored in finally so a failing tap does not leave the collecting handler in place.
            thread.uncaughtExceptionHandler = before
        }
        // Comparing with an empty list prints any collected exceptions in the failure message.
        assertEquals(emptyList<Throwable>(), thrown)
        // Waits until the compose row's weight is 1, the sign the test takes for a repeated pin.
        assertTrue(idleUntil { rows().single { it.shortcutId == "compose" }.weight == 1 })
    }

    @Test
    fun aPinRequestIsShownAndAcceptedAsTheSystemStartsIt() {
        var accepted = false
        // IPinItemRequest is a hidden interface, so it is loaded by name and answered by a dynamic
        // proxy.
        val innerClass = Class.forName("android.content.pm.IPinItemRequest")
        val info = shortcut("note")
        // isValid and accept answer true, and accept also records the call. getShortcutInfo
        // returns the note shortcut, and any other method returns null.
        val inner = Proxy.newProxyInstance(innerClass.classLoader, arrayOf(innerClass)) { _, method, _ ->
            when (method.name) {
                "isValid" -> true
                "accept" -> true.also { accepted = true }
                "getShortcutInfo" -> info
                "hashCode" -> 0
                "equals" -> false
                else -> null
            }
        }
        // Reflection builds a shortcut-type PinItemRequest around the proxy, because the class has
        // no public constructor.
        val request = ReflectionHelpers.callConstructor(LauncherApps.PinItemRequest::class.java,
            ClassParameter.from(innerClass, inner),
            ClassParameter.from(Int::class.javaPrimitiveType, LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT))
        // AddItemActivity is started with the confirm-pin action and the request extra, as the
        // system would start it.
        val screen = Robolectric.buildActivity(AddItemActivity::class.java,
            Intent(LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT).putExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST, request))
            .setup().get()
        // The confirmation shows the shortcut's short label.
        assertEquals("Label note", screen.findViewById<TextView>(R.id.content_text_view).text.toString())

        screen.findViewById<TextView>(R.id.button_positive).performClick()
        assertTrue(accepted)
        // Accepting calls accept on the request and then starts home.
        assertTrue(shadowOf(app).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
    }

    @Test
    fun aWorkProfileAppIsListedGreyWhilePausedAndStartsThroughLauncherApps() {
        // User 10 is the managed profile added on the next line.
        val work = UserHandle.of(10)
        shadowOf(app.getSystemService(UserManager::class.java)).addProfile(0, 10, "Work", ShadowUserManager.FLAG_MANAGED_PROFILE)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.mail" })
        launcherApps.addActivity(work, StartingLauncherApps.activity(app, ComponentName("com.example.mail", "com.example.mail.Inbox"), "Mail", work))
        val home = launchHome().get()
        component.settings.showAllApps()
        // The mail tile is the first laid-out child with a text containing "mail".
        fun tile() = list(home).let { l -> (0 until l.childCount).map { l.getChildAt(it) }.first { v -> texts(v).any { "mail" in it } } }
        // Greyness is read from the icon drawable's paint field: any color filter counts as grey.
        fun grey() = ReflectionHelpers.getField<Paint>(tile().findViewById<ImageView>(R.id.icon_image_view).drawable, "paint").colorFilter != null
        assertFalse(grey())

        val users = app.getSystemService(UserManager::class.java)
        // Quiet mode pauses the work profile, and the tile's grey state changes asynchronously,
        // hence the waits.
        users.requestQuietModeEnabled(true, work)
        assertTrue(idleUntil { grey() })
        users.requestQuietModeEnabled(false, work)
        assertTrue(idleUntil { !grey() })

        tile().performClick()
        // Work-profile apps start through LauncherApps, which the shadow records as the component
        // and user id joined by "#".
        assertEquals("com.example.mail.Inbox#10", StartingLauncherApps.started.last())
    }
}
