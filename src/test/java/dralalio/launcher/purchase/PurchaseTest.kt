package dralalio.launcher.purchase

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.edit
import app.purchase.BillingManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.idleMainUntil
import dralalio.launcher.launchHome
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.settings.openSettings
import dralalio.launcher.settings.tapRow
import dralalio.launcher.ui.HomeActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** The pro screen, buying through the billing stand-in and the licence check, as the app joins them. */
@RunWith(RobolectricTestRunner::class)
class PurchaseTest {
    private lateinit var homeController: ActivityController<HomeActivity>
    private val home: HomeActivity get() = homeController.get()
    private val component get() = LauncherApplication.getOrCreateComponent(home)
    private val billing get() = component.billingManager

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /** Background work (database, billing) runs on other threads: idles until [done] or 5 s. */
    private fun idleUntil(done: () -> Boolean) = idleMainUntil(Duration.ofSeconds(2), done = done)

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Before
    fun start() {
        BillingClient.reset()
        BillingClient.addProduct(SkuDetails(BillingManager.PRO_SKU, BillingClient.SkuType.INAPP, "4.99 EUR"))
        homeController = launchHome()
        // The billing manager reads its records, then connects to the store.
        idleUntil { billing.entitlements.isReady }
        idle()
    }

    /** Settings → Features → a pro-locked row: its gate's positive button opens the pro screen. */
    private fun openProScreenFromGate(): PurchaseProActivity {
        val settings = homeController.openSettings().get()
        settings.tapRow(settings.getString(R.string.pref_category_features))
        settings.tapRow(settings.getString(R.string.pref_lock_screen_implementation))
        settings.dialogRoot.findViewById<TextView>(R.id.button_positive).performClick()
        val intent = shadowOf(home.application).nextStartedActivity
        assertEquals(PurchaseProActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(PurchaseProActivity::class.java, intent).setup().get().also { idle() }
    }

    @Test
    fun proScreenShowsBenefitsAndPriceAndTheStandInSellsNothing() {
        val pro = openProScreenFromGate()
        val shown = texts(pro.rootView)
        assertTrue(shown.toString(), shown.contains(pro.getString(R.string.purchase_pro_benefit_calendar_and_weather)))
        assertTrue(shown.toString(), shown.contains(pro.getString(R.string.purchase_pro_price, "4.99 EUR")))

        // Buy: the stand-in's flow ends unbought, every gate stays locked.
        pro.findViewById<View>(R.id.button_primary).performClick()
        idle()
        assertFalse(billing.proState.isPro)
        assertFalse(billing.isPurchased(1L))
        assertEquals(PurchaseProActivity.ProState.LOCKED, pro.state)

        // Restore: nothing bought, nothing restored.
        pro.findViewById<View>(R.id.button_secondary).performClick()
        repeat(5) { idle(); Thread.sleep(50) }
        assertFalse(billing.proState.isPro)
        assertTrue(runBlocking(Dispatchers.IO) { component.database.recordDao.items }.isEmpty())
    }

    @Test
    fun aStorePurchaseIsAcknowledgedButUnverifiedUntilRestored() {
        component.preferences.edit().putBoolean("dralalio.launcher.key.HIDE_STATUS_BAR", true).commit()
        val purchase = Purchase("order-1", listOf(BillingManager.PRO_SKU), 1L, "token-1",
            Purchase.PurchaseState.PURCHASED, false)
        BillingClient.addPurchase(purchase)
        val records = { runBlocking(Dispatchers.IO) { component.database.recordDao.items } }
        assertTrue(idleUntil { records().singleOrNull()?.isAcknowledged == true })
        // Acknowledged with the store and recorded, but the verification server refuses: no pro.
        assertTrue(purchase.isAcknowledged)
        val entry = records().single()
        assertTrue(entry.isBought && entry.isAcknowledged && !entry.isValid)
        assertFalse(billing.proState.isPro)
        assertFalse(home.immersiveEnabled)

        // The store connection drops; restoring reaches the store again once reconnected.
        BillingClient.disconnect()
        idle()
        // Restoring marks the store's purchase valid; home's purchase listener applies the pro state.
        billing.restorePurchases()
        assertTrue(idleUntil { billing.proState.isPro })
        assertTrue(home.immersiveEnabled)
    }

    @Test
    fun aPendingPurchaseStaysUnpaidAfterRestoreUntilTheStoreReportsItPurchased() {
        // Events on home without calendar access: a pro user gets the calendar tip.
        component.preferences.edit { putBoolean("dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", true) }
        val tip = home.getString(R.string.dialog_permission_required_calendar_appointments)
        val pro = openProScreenFromGate()
        BillingClient.addPurchase(Purchase("order-2", listOf(BillingManager.PRO_SKU), 1L, "token-2",
            Purchase.PurchaseState.PENDING, false))
        pro.findViewById<View>(R.id.button_secondary).performClick()
        repeat(5) { idle(); Thread.sleep(50) }
        assertFalse(billing.proState.isPro)
        assertEquals(PurchaseProActivity.ProState.LOCKED, pro.state)
        assertFalse(texts(home.window.decorView).contains(tip))

        // The store reports the order paid; Restore now unlocks pro, and the tip shows with no calendar change.
        BillingClient.addPurchase(Purchase("order-2", listOf(BillingManager.PRO_SKU), 1L, "token-2",
            Purchase.PurchaseState.PURCHASED, false))
        pro.findViewById<View>(R.id.button_secondary).performClick()
        assertTrue(idleUntil { billing.proState.isPro })
        idle()
        assertEquals(PurchaseProActivity.ProState.UNLOCKED, pro.state)
        assertTrue(texts(home.window.decorView).contains(tip))
    }
}
