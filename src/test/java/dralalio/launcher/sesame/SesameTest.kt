/*
 * Runs the launcher's Sesame integration under Robolectric and checks that shortcut search and the
 * bridge stay closed until pro is bought. Each test first calls installSesame, which resets
 * billing, turns the bridge state off, loads the shortcut list and registers the Sesame package.
 * It then launches home and reads the sesame, billingManager and settings objects from the shared
 * component. pay adds a purchase and restores it. Settings are built from the intent home starts,
 * and rows and dialog buttons are found by text or id after the list is laid out, with the main
 * looper idled between steps.
 */
package dralalio.launcher.sesame

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.purchase.ActionsDialogModel
import app.purchase.AppInfoItem
import app.purchase.BillingManager
import app.purchase.Channel
import app.purchase.OnboardingDialog
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import dralalio.launcher.R
import dralalio.launcher.findText
import dralalio.launcher.shownTexts
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.idleMainUntil
import dralalio.launcher.launchHome
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.ui.HomeActivity
import ninja.sesame.lib.bridge.v1.IntegrationOnComplete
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The Sesame integration behind its lifetime-pro check, with the bridge stand-in connected. */
@RunWith(RobolectricTestRunner::class)
class SesameTest {
    /**
     * A getter, so each use reads the application Robolectric set up for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Each access asks getOrCreateComponent for this application, so the tests and home read the
     * same sesame, billing and settings objects.
     */
    private val component get() = LauncherApplication.getOrCreateComponent(app)

    /**
     * Passes 500 ms and the condition to idleMainUntil, and callers assert its result. The
     * idleUntil { true } calls are made only to let queued main-thread work run.
     */
    private fun idleUntil(done: () -> Boolean) = idleMainUntil(Duration.ofMillis(500), done = done)

    /**
     * Drops asynchronous search results, because the tests check only the value searchShortcuts
     * returns directly.
     */
    private val ignore = object : SuggestOnComplete {
        override fun onComplete(results: SearchResults) {}
    }

    /** Home's list laid out in a phone-sized window. */
    private fun laidOut(home: HomeActivity): RecyclerView = home.recyclerView.also {
        // Exact specs force the RecyclerView to bind and lay out its children, which callers then
        // search by text.
        it.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        it.layout(0, 0, 1080, 1920)
    }

    /** Opens settings from home and its Features screen. */
    private fun openFeatures(home: HomeActivity): SettingsActivity {
        home.openSettings()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        tapRow(settings, settings.getString(R.string.pref_category_features))
        return settings
    }

    /** The settings row titled [text], laid out. */
    private fun row(settings: SettingsActivity, text: String): View {
        val list = settings.findViewById<RecyclerView>(R.id.settings_list)
        // measure(0, 0) passes UNSPECIFIED specs, and the 4000-pixel tall layout lets rows far
        // down the settings list be created.
        list.measure(0, 0)
        list.layout(0, 0, 480, 4000)
        // Climbs from the matched TextView to the list's direct child, so performClick goes to the
        // whole row. Throws if no view shows the text.
        var row = findText(list, text)!!
        while (row.parent !== list) row = row.parent as View
        return row
    }

    private fun tapRow(settings: SettingsActivity, text: String) {
        row(settings, text).performClick()
        // The condition is always true, so this only lets the click's queued work run before the
        // caller continues.
        idleUntil { true }
    }

    /**
     * Depth-first, in child order. Returns the first CompoundButton, or null when the subtree has
     * none.
     */
    private fun switchIn(view: View): CompoundButton? = when (view) {
        is CompoundButton -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { switchIn(view.getChildAt(it)) }
        else -> null
    }

    /**
     * Throws, because of !!, if the Sesame row holds no switch.
     */
    private fun sesameSwitchOn(settings: SettingsActivity) =
        switchIn(row(settings, settings.getString(R.string.pref_sesame_integration)))!!.isChecked

    /** The dialog's button [id], in whichever window shows the dialog. */
    private fun dialogButton(settings: SettingsActivity, home: HomeActivity, id: Int): TextView? =
        listOf(settings.dialogRoot, home.dialogRoot).firstNotNullOfOrNull { it.findViewById<TextView?>(id)?.takeIf { b -> b.isShown } }

    /** The Sesame app is installed and holds [shortcuts]; the store sells pro; nothing is bought yet. */
    private fun installSesame(vararg shortcuts: SesameShortcut) {
        // Reset before the pro SKU is added, so the billing state holds only what this test adds.
        BillingClient.reset()
        BillingClient.addProduct(SkuDetails(BillingManager.PRO_SKU, BillingClient.SkuType.INAPP, "4.99 EUR"))
        // The bridge state starts off, and its completion callback is ignored.
        SesameFrontend.setIntegrationState(app, false, object : IntegrationOnComplete { override fun onComplete(success: Boolean) {} })
        // Cleared before adding, so shortcuts from an earlier test do not carry over. With no
        // arguments the list stays empty.
        SesameFrontend.shortcuts.clear()
        SesameFrontend.shortcuts += shortcuts
        // Registers the package ninja.sesame.app.edge with the package manager, so the launcher
        // finds the Sesame app installed.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "ninja.sesame.app.edge"
            applicationInfo = ApplicationInfo().apply { packageName = "ninja.sesame.app.edge" }
        })
    }

    /** Paid through the billing stand-in, by the test's own call. */
    private fun pay() {
        BillingClient.addPurchase(Purchase("order-1", listOf(BillingManager.PRO_SKU), 1L, "token-1",
            Purchase.PurchaseState.PURCHASED, false))
        component.billingManager.restorePurchases()
        // Pro is granted asynchronously after restorePurchases, so the test waits on
        // proState.isPro instead of reading it once.
        assertTrue(idleUntil { component.billingManager.proState.isPro })
    }

    /** Taps the Sesame switch in Features and then its dialog's button [id]. */
    private fun tapSesameSwitch(settings: SettingsActivity, home: HomeActivity, id: Int) {
        // Tapping the row opens a dialog. The switch changes only through the dialog's button,
        // pressed next.
        tapRow(settings, settings.getString(R.string.pref_sesame_integration))
        // The dialog may be shown in settings' or home's dialogRoot, so dialogButton checks both
        // until a shown button matches the id.
        assertTrue(idleUntil { dialogButton(settings, home, id) != null })
        dialogButton(settings, home, id)!!.performClick()
        idleUntil { true }
    }

    @Test
    fun onlyAPaidUserGetsSesameRowsAndARowRunsItsAction() {
        val mail = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:anna@example.org"))
        // The Sesame app is installed, so home offers the integration.
        installSesame(SesameShortcut("anna", "contact", "com.example.mail", null,
            "Write to Anna", null, listOf(ShortcutAction("open", "Write", mail))))
        val home = launchHome().get()
        val sesame = component.sesame

        // Unpaid: the promotion only, and no Sesame rows even when asked to enable.
        assertTrue(sesame.isEnabled(Channel.SESAME_PRO_PROMOTION))
        // Before payment, only the promotion channel is open, and searchShortcuts returns null
        // instead of results.
        assertFalse(sesame.isEnabled(Channel.SESAME_PERMISSION_PROMPT))
        assertNull(sesame.searchShortcuts("anna", ignore))

        pay()
        // After payment the promotion channel closes.
        assertFalse(sesame.isEnabled(Channel.SESAME_PRO_PROMOTION))

        // The integration dialog's "enable" connects the bridge.
        sesame.createStep(Channel.SESAME_PERMISSION_PROMPT, OnboardingDialog.DialogListener(component))
            .let { it.onButtonClick(it, home.window.decorView) }
        // The step's button click shows the integration dialog on home, and its positive button
        // enables the bridge.
        assertTrue(idleUntil { home.dialogRoot.findViewById<TextView>(R.id.button_positive) != null })
        home.dialogRoot.findViewById<TextView>(R.id.button_positive).performClick()
        assertTrue(idleUntil { sesame.isIntegrationActive })

        // single() fails unless exactly one shortcut is found and turned into a launcher row by
        // getOrCreateShortcut.
        val row = sesame.searchShortcuts("anna", ignore)!!.shortcuts.map { sesame.getOrCreateShortcut(it)!! }.single()
        assertEquals("Write to Anna", row.getLabel())
        row.onOpen(component)
        // Opening the row starts the shortcut action's intent, compared here by its data URI.
        assertEquals(mail.data, shadowOf(app).nextStartedActivity.data)
    }

    @Test
    fun theFeaturesSwitchTurnsTheIntegrationOnAndOffForAPaidUserOnly() {
        // No shortcuts are given, so this test checks only the switch and bridge states.
        installSesame()
        val home = launchHome().get()
        val settings = openFeatures(home)

        // Unpaid: the dialog offers pro, and the switch stays off.
        tapSesameSwitch(settings, home, R.id.button_negative)
        assertFalse(sesameSwitchOn(settings))
        assertFalse(component.sesame.isIntegrationActive)

        pay()
        tapSesameSwitch(settings, home, R.id.button_positive)
        assertTrue(sesameSwitchOn(settings))
        assertTrue(component.sesame.isIntegrationActive)
        // The bridge's own stored state must follow the launcher's isIntegrationActive.
        assertTrue(SesameFrontend.getIntegrationState(app))

        // "Disable" in the dialog: the bridge follows.
        tapSesameSwitch(settings, home, R.id.button_negative)
        assertFalse(sesameSwitchOn(settings))
        assertFalse(component.sesame.isIntegrationActive)
        assertFalse(SesameFrontend.getIntegrationState(app))
    }

    @Test
    fun sesameRecentsOfAnAppShowInItsPopupAndInTheAddShortcutPage() {
        val open = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/bob"))
        // The first shortcut names this launcher's package and HomeActivity, so it belongs to the
        // pinned tile. The second names another package and is expected only on the add-shortcut
        // page.
        installSesame(SesameShortcut("bob", "contact", app.packageName, ComponentName(app, HomeActivity::class.java).flattenToString(),
            "Call Bob", null, listOf(ShortcutAction("open", "Call", open))),
            SesameShortcut("anna", "contact", "com.example.mail", null, "Write to Anna", null, listOf(ShortcutAction("open", "Write", open))))
        // The model's entry for HomeActivity is pinned to the feed, so home shows its tile.
        val appItem = component.launcherModel.items.filterIsInstance<AppInfoItem>()
            .first { it.component.className == HomeActivity::class.java.name }
        component.feedManager.pinnedFeed.addItems(listOf(appItem))
        val home = launchHome().get()
        // Paid before settings open, so the dialog's positive button enables the integration.
        pay()
        val settings = openFeatures(home)
        tapSesameSwitch(settings, home, R.id.button_positive)
        assertTrue(component.sesame.isIntegrationActive)

        // Long press on the app's tile: its popup lists the recent shortcut.
        val label = appItem.getDisplayName().toString()
        val list = laidOut(home)
        (0 until list.childCount).map { list.getChildAt(it) }.first { label in shownTexts(it) }.performLongClick()
        // Long-presses the row that shows the app's label, then waits until the dialog manager
        // holds an actions dialog.
        assertTrue(idleUntil { component.dialogManager.currentDialog is ActionsDialogModel })
        // On failure the message lists every text shown in the dialog.
        assertTrue(shownTexts(home.dialogRoot).toString(), "Call Bob" in shownTexts(home.dialogRoot))
        // Dismissed so the popup no longer covers home before the next step.
        home.dialogRoot.findViewById<View>(R.id.dismiss_view).performClick()

        // The add-shortcut page, from Features, lists the recents of all apps.
        tapRow(settings, app.getString(R.string.pref_add_shortcut))
        // The page opens on home, so home's list is laid out again on each check until the other
        // app's shortcut appears.
        assertTrue(idleUntil { "Write to Anna" in shownTexts(laidOut(home)) })
    }
}
