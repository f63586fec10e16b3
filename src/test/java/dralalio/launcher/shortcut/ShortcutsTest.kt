package dralalio.launcher.shortcut

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import android.net.Uri
import android.os.Looper
import android.os.UserHandle
import android.os.UserManager
import android.widget.TextView
import app.purchase.AppInfoItem
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.idleMainUntil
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
    private val launcherApps get() = shadowOf(app.getSystemService(LauncherApps::class.java))

    private fun rows() = runBlocking(Dispatchers.IO) { component.database.shortcutDao.getAllEntities() }

    private fun idleUntil(done: () -> Boolean) = idleMainUntil(Duration.ZERO, done = done)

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
        launcherApps.setHasShortcutHostPermission(true)
    }

    @Test
    fun shortcutsAreSyncedListedForTheirAppAndARemovedOneIsDropped() {
        launcherApps.addDynamicShortcut(shortcut("compose", pinned = true, disabledMessage = "Account removed"))
        launcherApps.addDynamicShortcut(shortcut("inbox"))
        val manager = component.shortcutManager2
        manager.onTick(0)
        assertTrue(idleUntil { rows().map { it.shortcutId }.toSet() == setOf("compose", "inbox") })

        val home = component.gestureHandler.items.filterIsInstance<AppInfoItem>()
            .first { it.component.className == HomeActivity::class.java.name }
        val listed = manager.itemsFor(home).filterIsInstance<ShortcutInfo2>()
        assertEquals(listOf("compose"), listed.map { it.id })

        // The shortcut is disabled by its app: the system's message is shown.
        manager.showShortcutErrorMessage(listed.single())
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "Account removed" })

        ShadowLauncherApps.reset()
        launcherApps.setHasShortcutHostPermission(true)
        launcherApps.addDynamicShortcut(shortcut("inbox"))
        CheckShortcutsChangedTask(component, manager, component.clock)
        assertTrue(idleUntil { rows().map { it.shortcutId } == listOf("inbox") })
    }

    @Test
    fun aShortcutMadeByAnAppsConfigActivityIsStoredAndOpens() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        @Suppress("DEPRECATION")
        val result = Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, "Call Anna")
            .putExtra(Intent.EXTRA_SHORTCUT_INTENT, Intent(Intent.ACTION_DIAL, Uri.parse("tel:123")))
        assertTrue(component.shortcutManager2.onActivityResult(activity, 5402, Activity.RESULT_OK, result))
        assertTrue(idleUntil { rows().any { it.label == "Call Anna" } })

        val stored = ShortcutInfo2(component, rows().single { it.label == "Call Anna" })
        stored.onOpen(component)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, started.action)
        assertEquals("tel:123", started.dataString)
    }

    @Test
    fun aPinRequestIsShownAndAcceptedAsTheSystemStartsIt() {
        var accepted = false
        val innerClass = Class.forName("android.content.pm.IPinItemRequest")
        val info = shortcut("note")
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
        val request = ReflectionHelpers.callConstructor(LauncherApps.PinItemRequest::class.java,
            ClassParameter.from(innerClass, inner),
            ClassParameter.from(Int::class.javaPrimitiveType, LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT))
        val screen = Robolectric.buildActivity(AddItemActivity::class.java,
            Intent(LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT).putExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST, request))
            .setup().get()
        assertEquals("Label note", screen.findViewById<TextView>(R.id.content_text_view).text.toString())

        screen.findViewById<TextView>(R.id.button_positive).performClick()
        assertTrue(accepted)
        assertTrue(shadowOf(app).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
    }

    @Test
    fun aWorkProfileAppIsListedAndStartsThroughLauncherApps() {
        val work = UserHandle.of(10)
        shadowOf(app.getSystemService(UserManager::class.java)).addUserProfile(work)
        launcherApps.addActivity(work, StartingLauncherApps.activity(app, ComponentName("com.example.mail", "com.example.mail.Inbox"), "Mail", work))

        val item = component.gestureHandler.items.filterIsInstance<AppInfoItem>().single { it.component.user == work }
        item.onOpen(component)
        assertEquals("com.example.mail.Inbox#10", StartingLauncherApps.started.last())
    }
}
