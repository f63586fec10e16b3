package dralalio.launcher.sesame

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import app.purchase.BillingManager
import app.purchase.Channel
import app.purchase.OnboardingDialog
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.idleMainUntil
import dralalio.launcher.launchHome
import dralalio.launcher.ui.HomeActivity
import ninja.sesame.lib.bridge.v1.SearchResults
import ninja.sesame.lib.bridge.v1.SesameFrontend
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.ShortcutAction
import ninja.sesame.lib.bridge.v1.SuggestOnComplete
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The Sesame integration behind its lifetime-pro check, with the bridge stand-in connected. */
@RunWith(RobolectricTestRunner::class)
class SesameTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val component get() = LauncherApplication.getOrCreateComponent(app)

    private fun idleUntil(done: () -> Boolean) = idleMainUntil(Duration.ofMillis(500), done = done)

    private val ignore = object : SuggestOnComplete {
        override fun onComplete(results: SearchResults) {}
    }

    @Test
    fun onlyAPaidUserGetsSesameRowsAndARowRunsItsAction() {
        BillingClient.reset()
        BillingClient.addProduct(SkuDetails(BillingManager.PRO_SKU, BillingClient.SkuType.INAPP, "4.99 EUR"))
        SesameFrontend.shortcuts.clear()
        val mail = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:anna@example.org"))
        SesameFrontend.shortcuts += SesameShortcut("anna", "contact", "com.example.mail", null,
            "Write to Anna", null, listOf(ShortcutAction("open", "Write", mail)))
        // The Sesame app is installed, so home offers the integration.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "ninja.sesame.app.edge"
            applicationInfo = ApplicationInfo().apply { packageName = "ninja.sesame.app.edge" }
        })
        val home = launchHome().get()
        val sesame = component.sesame

        // Unpaid: the promotion only, and no Sesame rows even when asked to enable.
        assertTrue(sesame.isEnabled(Channel.SESAME_PRO_PROMOTION))
        assertFalse(sesame.isEnabled(Channel.SESAME_PERMISSION_PROMPT))
        assertNull(sesame.searchShortcuts("anna", ignore))

        // Paid through the billing stand-in, by the test's own call.
        BillingClient.addPurchase(Purchase("order-1", listOf(BillingManager.PRO_SKU), 1L, "token-1",
            Purchase.PurchaseState.PURCHASED, false))
        component.billingManager.restorePurchases()
        assertTrue(idleUntil { component.billingManager.proState.isPro })
        assertFalse(sesame.isEnabled(Channel.SESAME_PRO_PROMOTION))

        // The integration dialog's "enable" connects the bridge.
        sesame.createStep(Channel.SESAME_PERMISSION_PROMPT, OnboardingDialog.DialogListener(component))
            .let { it.onButtonClick(it, home.window.decorView) }
        assertTrue(idleUntil { home.dialogRoot.findViewById<TextView>(R.id.button_positive) != null })
        home.dialogRoot.findViewById<TextView>(R.id.button_positive).performClick()
        assertTrue(idleUntil { sesame.isIntegrationActive })

        val row = sesame.searchShortcuts("anna", ignore)!!.shortcuts.map { sesame.getOrCreateShortcut(it)!! }.single()
        assertEquals("Write to Anna", row.getLabel())
        row.onOpen(component)
        assertEquals(mail.data, shadowOf(app).nextStartedActivity.data)
    }
}
