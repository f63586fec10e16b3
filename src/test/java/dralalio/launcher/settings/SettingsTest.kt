package dralalio.launcher.settings

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.purchase.BillingManager
import app.purchase.ItemOrigin
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import dralalio.launcher.R
import dralalio.launcher.findText
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.idleMainUntil
import dralalio.launcher.launchHome
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Settings opened from home as the app does it; its screens change what home shows. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    init {
        // Every test starts unpaid
        BillingClient.reset()
        // One installed app, a candidate of the hidden-apps picker
        installApp("test.bravo", "Bravo")
    }

    private val controller = launchHome()
    private val home = controller.get()
    private val component = LauncherApplication.getOrCreateComponent(home)
    private val prefs = component.preferences

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun openSettings() = home.openSettingsScreen()

    private fun title(settings: SettingsActivity) =
        settings.findViewById<TextView>(R.id.settings_title).text.toString()

    private fun tap(settings: SettingsActivity, text: String) {
        settings.tapRow(text)
        idle()
    }

    @Test
    fun opensOnTheRootAndSwapsScreensBackAndForth() {
        val settings = openSettings()
        assertEquals(settings.getString(R.string.settings_title), title(settings))
        tap(settings, settings.getString(R.string.pref_category_look))
        assertEquals(settings.getString(R.string.pref_category_look), title(settings))
        settings.onBackPressed()
        assertEquals(settings.getString(R.string.settings_title), title(settings))
        assertFalse(settings.isFinishing)
        settings.onBackPressed()
        assertTrue(settings.isFinishing)
    }

    @Test
    fun hideStatusBarOnTheLookScreenReachesHome() {
        // Hiding the status bar is pro: the user buys it in the store stand-in first
        BillingClient.addPurchase(Purchase("order-1", listOf(BillingManager.PRO_SKU), 1L, "token-1",
            Purchase.PurchaseState.PURCHASED, false))
        component.billingManager.restorePurchases()
        repeat(100) { if (!component.billingManager.proState.isPro) { idle(); Thread.sleep(100) } }
        assertTrue(component.billingManager.proState.isPro)
        val settings = openSettings()
        tap(settings, settings.getString(R.string.pref_category_look))
        tap(settings, settings.getString(R.string.pref_hide_status_bar))
        assertTrue(prefs.getBoolean("dralalio.launcher.key.HIDE_STATUS_BAR", false))
        assertTrue(home.immersiveEnabled)
    }

    @Test
    fun unpaidUserGetsTheProPromptAndNoLockAction() {
        val settings = openSettings()
        tap(settings, settings.getString(R.string.pref_category_features))
        tap(settings, settings.getString(R.string.pref_lock_screen_implementation))
        assertFalse(prefs.getBoolean("dralalio.launcher.key.LOCK_SCREEN_ACTION_ENABLED", false))
        assertTrue(component.dialogManager.hasDialog())
        assertFalse(component.lockScreen.isTapEnabled)
    }

    /** The texts of the home list's rows, laid out in a phone-sized window. */
    private fun homeRows(): List<View> {
        val list = home.recyclerView
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The first home row that shows [text], once the list (built off the main thread) has it. */
    private fun homeRow(text: String): View {
        assertTrue(idleMainUntil(Duration.ofMillis(100)) { homeRows().any { text in texts(it) } })
        return homeRows().first { text in texts(it) }
    }

    /** Taps the first home row that shows [text] and lifts the finger. */
    private fun tapHomeRow(text: String) {
        homeRow(text).performClick()
        idle()
    }

    private fun touchFab(action: Int, y: Float) {
        val t = SystemClock.uptimeMillis()
        home.findViewById<View>(R.id.large_fab).dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10f, y, 0))
    }

    @Test
    fun hiddenAppsAndFabActionPickersChangeHome() {
        val settings = openSettings()
        tap(settings, settings.getString(R.string.pref_category_features))
        tap(settings, settings.getString(R.string.pref_google_button))
        tap(settings, settings.getString(R.string.category_blacklist))
        assertTrue(settings.isFinishing)
        // The picker's title counts the apps it offers
        idle()
        assertEquals(home.resources.getQuantityString(R.plurals.blacklist_toolbar, 0, 0, component.launcherModel.allItems().size), home.title.toString())
        // The app tapped in the picker is hidden: ticked there, gone from all apps
        tapHomeRow("Bravo")
        assertTrue(idleMainUntil(Duration.ofMillis(100)) {
            homeRow("Bravo").findViewById<CompoundButton>(R.id.compound_button).isChecked })
        controller.newIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
        component.settings.showAllApps()
        assertTrue(idleMainUntil(Duration.ofMillis(100)) { homeRows().isNotEmpty() })
        assertFalse(homeRows().any { "Bravo" in texts(it) })

        // The FAB's long press opens its options, whose tap-action option opens the picker; the action tapped there runs on the next FAB tap,
        // also when an earlier choice is changed
        for (choice in listOf(R.string.fab_action_all_apps, R.string.fab_action_search)) {
            controller.newIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
            idle()
            touchFab(MotionEvent.ACTION_DOWN, 100f)
            idle()
            touchFab(MotionEvent.ACTION_UP, 100f)
            // The FAB's options: the tap-action option opens the picker
            var option = findText(home.dialogRoot, settings.getString(R.string.fab_option_tap_action))!!
            while (option.parent !is RecyclerView) option = option.parent as View
            option.performClick()
            idle()
            assertEquals(ItemOrigin.FAB, component.settings.currentPage())
            tapHomeRow(settings.getString(choice))
            // The choice is ticked and no action is listed twice
            assertTrue(idleMainUntil(Duration.ofMillis(100)) {
                homeRow(settings.getString(choice)).findViewById<CompoundButton>(R.id.compound_button).isChecked })
            for (action in listOf(R.string.fab_action_web_search, R.string.fab_action_search, R.string.fab_action_all_apps)) {
                assertEquals(1, homeRows().count { settings.getString(action) in texts(it) })
            }
            controller.newIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
            idle()
            touchFab(MotionEvent.ACTION_DOWN, 100f)
            touchFab(MotionEvent.ACTION_UP, 100f)
            idle()
            val expected = if (choice == R.string.fab_action_all_apps) ItemOrigin.ALL else ItemOrigin.SEARCH
            assertEquals(expected, component.settings.currentPage())
        }
    }
}
