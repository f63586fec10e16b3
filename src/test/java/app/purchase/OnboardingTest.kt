package app.purchase

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.launchHome
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Tip cards on home from a fresh install, and the alphabet overlay they open. */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    // closed after each test: an activity left started would be recreated by a later test's theme change
    private val controller = launchHome()
    private val activity get() = controller.get()
    private val component = LauncherApplication.getOrCreateComponent(activity)

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

    @After
    fun close() { controller.close() }

    private fun card(textRes: Int): View? {
        val text = activity.getString(textRes)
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

    @Test
    fun alphabetOverlayRunsToItsOwnDismissal() {
        val onboarding = component.wallpaperController
        onboarding.refreshFlags(component)
        idle()
        card(R.string.left_alphabet_onboarding_message)!!.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(component.dialogManager.hasDialog())
        assertNotNull(activity.dialogRoot.findViewById(R.id.handle_left))
        idle()
        assertFalse(component.dialogManager.hasDialog())
        assertNull(activity.dialogRoot.findViewById(R.id.handle_left))
        assertFalse(onboarding.isEnabled(Channel.LEFT_ALPHABET_ONBOARDING))
    }
}
