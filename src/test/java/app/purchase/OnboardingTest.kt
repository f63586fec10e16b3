package app.purchase

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import android.preference.PreferenceManager
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.findText
import dralalio.launcher.idleMainUntil
import dralalio.launcher.launchHome
import dralalio.launcher.notification.NotificationListener
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.settings.installApp
import dralalio.launcher.settings.openSettingsScreen
import dralalio.launcher.settings.tapRow
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Tip cards on home from a fresh install, and the alphabet overlay they open. */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    init {
        // One installed app, a candidate of the hidden-apps picker
        installApp("test.bravo", "Bravo")
    }

    // closed after each test: an activity left started would be recreated by a later test's theme change
    private val controller = launchHome()
    private val activity get() = controller.get()
    private val component = LauncherApplication.getOrCreateComponent(activity)

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

    @After
    fun close() { controller.close() }

    private fun card(textRes: Int): View? = row(activity.getString(textRes))

    /** The home list's row that shows [text], if shown. */
    private fun row(text: String): View? {
        fun find(v: View): View? = when {
            v is TextView && v.isShown && v.text.toString() == text -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        var view = find(activity.window.decorView) ?: return null
        while (view.parent !is RecyclerView) view = view.parent as View
        return view
    }

    @Test
    fun finishedTipGivesWayToTheNextAndStaysDone() {
        idle()
        val bundle = card(R.string.onboarding_bundle)
        assertNotNull(bundle)
        bundle!!.performClick()
        idle()
        assertNull(card(R.string.onboarding_bundle))
        assertNotNull(card(R.string.hide_apps_optimize_app_list))
        assertNotNull(card(R.string.left_alphabet_onboarding_message))

        // After a restart the flags come from the preferences: the bundle stays done.
        val flags = component.preferences.getLong("dralalio.launcher.key.ONBOARDING_FLAGS", 0)
        assertEquals(64L, flags and 64L)
        assertFalse(OnboardingController(component, component.billingManager).isEnabled(Channel.ONBOARDING_BUNDLE))
    }

    private fun home() {
        controller.newIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
        idle()
    }

    private fun restarted() = OnboardingController(component, component.billingManager)

    /** Shows the bundled tips (hide apps, notification access, alphabet) by the bundle tip's tap. */
    private fun openBundle() {
        idle()
        card(R.string.onboarding_bundle)!!.performClick()
        idle()
    }

    @Test
    fun hideAppsAndNotificationTipsFinishByTheirActions() {
        openBundle()
        // "Sure" opens the hidden-apps picker on home; an app tapped there is hidden
        card(R.string.hide_apps_optimize_app_list)!!.performClick()
        assertTrue(idleMainUntil(Duration.ofMillis(100)) { row("Bravo") != null })
        row("Bravo")!!.performClick()
        idle()
        home()
        assertNull(card(R.string.hide_apps_optimize_app_list))
        assertFalse(restarted().isEnabled(Channel.HIDE_APPS_ONBOARDING))

        // "Enable" opens the listener settings; access granted, the system connects the listener
        card(R.string.notification_onboarding_title)!!.performClick()
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity.application).nextStartedActivity.action)
        val listener = ComponentName(activity, NotificationListener::class.java)
        shadowOf(activity.getSystemService(NotificationManager::class.java)).setNotificationListenerAccessGranted(listener, true)
        Robolectric.buildService(NotificationListener::class.java).create().get().onListenerConnected()
        home()
        assertNull(card(R.string.notification_onboarding_title))
        assertFalse(restarted().isEnabled(Channel.NOTIFICATION_ONBOARDING))
    }

    /** Turns the FAB (Google button) switch in Settings → Features. */
    private fun toggleFab() {
        val settings = activity.openSettingsScreen()
        for (title in listOf(R.string.pref_category_features, R.string.pref_google_button)) {
            settings.tapRow(settings.getString(title))
            idle()
        }
        settings.finish()
        home()
    }

    @Test
    fun alphabetOverlayRunsToItsOwnDismissal() {
        val onboarding = component.onboarding
        openBundle()
        card(R.string.left_alphabet_onboarding_message)!!.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(component.dialogManager.hasDialog())
        assertNotNull(activity.dialogRoot.findViewById(R.id.handle_left))
        idle()
        assertFalse(component.dialogManager.hasDialog())
        assertNull(activity.dialogRoot.findViewById(R.id.handle_left))
        assertFalse(onboarding.isEnabled(Channel.LEFT_ALPHABET_ONBOARDING))

        // The FAB turned on and off again brings the finished tip back neither time
        toggleFab()
        assertNull(card(R.string.left_alphabet_onboarding_message))
        toggleFab()
        assertNull(card(R.string.left_alphabet_onboarding_message))
        assertFalse(restarted().isEnabled(Channel.LEFT_ALPHABET_ONBOARDING))
    }
}

/** The settings tip, pending in the stored flags (all but the bundle and settings done), opens the settings. */
@RunWith(RobolectricTestRunner::class)
class SettingsTipTest {
    @Test
    fun settingsTipOpensTheSettings() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putLong("dralalio.launcher.key.ONBOARDING_FLAGS", 952L - 512L).commit()
        val home = launchHome()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val tip = home.get().getString(R.string.settings_onboarding_message)
        var row = findText(home.get().window.decorView, tip)!!
        while (row.parent !is RecyclerView) row = row.parent as View
        row.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(SettingsActivity::class.java.name, shadowOf(home.get().application).nextStartedActivity?.component?.className)
        home.close()
    }
}
