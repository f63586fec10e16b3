package dralalio.launcher.settings

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.widget.TextView
import app.purchase.BillingManager
import app.purchase.BlacklistScreen
import app.purchase.FabActionList
import app.purchase.FabEntry
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.launchHome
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
import java.time.Duration

/** Settings opened from home as the app does it; its screens change what home shows. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    init {
        // Every test starts unpaid
        BillingClient.reset()
        // One installed app, a candidate of the hidden-apps picker
        val activity = ActivityInfo().apply {
            packageName = "test.bravo"; name = "test.bravo.Main"
            applicationInfo = ApplicationInfo().apply { packageName = "test.bravo" }
            nonLocalizedLabel = "Bravo"
        }
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply { this.activityInfo = activity; nonLocalizedLabel = "Bravo" })
    }

    private val home = launchHome().get()
    private val component = LauncherApplication.getOrCreateComponent(home)
    private val prefs = component.preferences

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun openSettings(): SettingsActivity {
        home.openSettings()
        val intent = shadowOf(home).nextStartedActivity
        return Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
    }

    private fun title(settings: SettingsActivity) =
        settings.findViewById<TextView>(R.id.settings_title).text.toString()

    /** Taps the settings row whose title is [text]. */
    private fun tap(settings: SettingsActivity, text: String) = settings.tapRow(text)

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

    @Test
    fun hiddenAppsAndFabActionPickersChangeHome() {
        val settings = openSettings()
        tap(settings, settings.getString(R.string.pref_category_features))
        tap(settings, settings.getString(R.string.category_blacklist))
        assertTrue(settings.isFinishing)
        val hidden = component.settings.screen as BlacklistScreen
        // The app picked is stored in the hidden-apps feed
        idle()
        val bravo = component.gestureHandler.allItems().first { it.getLabel() == "Bravo" }
        hidden.setItemSelected(bravo, true)
        assertTrue(component.iconLayout.blacklistFeed.containsItem(bravo))

        component.settings.handleFabAction("dralalio.launcher.key.FAB_TAP_ACTION")
        val fab = component.settings.screen as FabActionList
        val allApps = FabEntry(component, 2)
        fab.setItemSelected(allApps, true)
        assertEquals(allApps.itemModel.getIndex(), prefs.getInt("dralalio.launcher.key.FAB_TAP_ACTION", -1))
    }
}
