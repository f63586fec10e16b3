package dralalio.launcher.purchase

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import app.purchase.BillingManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.idleMainUntil
import dralalio.launcher.ui.HomeActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** An automation app edits and fires a contextual profile through the Locale plug-in API. */
@RunWith(RobolectricTestRunner::class)
class TaskerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val component get() = LauncherApplication.getOrCreateComponent(app)
    private val profiles get() = component.database.preferences
    private val uuid = "0f8fad5b-d9cb-469f-a165-70867728950e"

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    private fun idleUntil(done: () -> Boolean) = idleMainUntil(Duration.ofSeconds(2), done = done)

    private fun locale(action: String, alias: String?) = Intent(action).apply {
        if (alias != null) component = ComponentName(app, "dralalio.launcher.contextual.tasker.$alias")
        putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", Bundle().apply {
            putString("uuid", uuid)
            putBoolean("enable", true)
            putStringArrayList("components", arrayListOf())
        })
    }

    private fun edit() = Robolectric.buildActivity(HomeActivity::class.java,
        locale("com.twofortyfouram.locale.intent.action.EDIT_SETTING", "EnableProfileEditActivity")).setup().get()

    private fun stored() = runBlocking(Dispatchers.IO) { profiles.getProfileByUuid(uuid) }

    @Before
    fun installPluginHost() {
        BillingClient.reset()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "net.dinglisch.android.taskerm"
            applicationInfo = ApplicationInfo().apply { packageName = "net.dinglisch.android.taskerm" }
        })
    }

    @Test
    fun unpaidUserGetsTheProPromptAndNoProfile() {
        val activity = edit()
        idle()
        assertEquals(app.getString(R.string.purchase_pro_required), ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertNull(stored())
    }

    @Test
    fun paidUserCreatesTheNamedProfileAndFiringEnablesIt() {
        BillingClient.addPurchase(Purchase("order-1", listOf(BillingManager.PRO_SKU), 1L, "token-1",
            Purchase.PurchaseState.PURCHASED, false))
        component.billingManager.restorePurchases()
        assertTrue(idleUntil { component.billingManager.proState.isPro })

        val activity = edit()
        assertTrue(idleUntil { stored() != null })
        // Leaving the editor hands the profile back to the host.
        activity.onBackPressed()
        assertTrue(idleUntil { shadowOf(activity).resultCode == Activity.RESULT_OK })
        val result = shadowOf(activity).resultIntent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE")!!
        assertEquals(uuid, result.getString("uuid"))
        assertTrue(result.getBoolean("enable"))

        app.sendBroadcast(locale("com.twofortyfouram.locale.intent.action.FIRE_SETTING", null))
        assertTrue(idleUntil { runBlocking(Dispatchers.IO) { profiles.getEnabledProfiles() }.any { it.uuid == uuid } })
    }
}
