/*
 * Checks how an automation host drives the launcher through the plug-in intents, all answered by
 * HomeActivity. `edit` opens HomeActivity with an edit intent, and the alias in that intent picks
 * enable or disable. `locale` builds that intent's extras, and `stored` reads the resulting
 * profile back from `feedStore` by the fixed `uuid`. A fire broadcast then shows or hides the
 * profile's app on a running home. Only a pro user may create profiles, so `createProfileAsPro`
 * first unlocks pro through the billing client and a restore, and only then opens the editor.
 */
package dralalio.launcher.purchase

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.purchase.AppInfoItem
import app.purchase.BillingManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.idleMainUntil
import dralalio.launcher.launchHome
import dralalio.launcher.ui.HomeActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
    /**
     * A getter, so every access goes through the current component rather than one captured when
     * the test instance was built.
     */
    private val profiles get() = component.database.feedStore
    /**
     * The same id is written into every intent bundle and used for the lookup in `stored`, so
     * edit, fire and pick all address one profile.
     */
    private val uuid = "0f8fad5b-d9cb-469f-a165-70867728950e"

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    private fun idleUntil(done: () -> Boolean) = idleMainUntil(Duration.ofSeconds(2), done = done)

    /** The launcher's own app stands for an installed app of the profile. */
    private val appComponent = ComponentName(app, HomeActivity::class.java)

    /**
     * With a null alias the intent has no explicit component, which is how the fire broadcasts are
     * sent. The bundle always lists exactly one flattened component, `appComponent`.
     */
    private fun locale(action: String, alias: String?, enable: Boolean = true) = Intent(action).apply {
        if (alias != null) component = ComponentName(app, "dralalio.launcher.contextual.tasker.$alias")
        putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", Bundle().apply {
            putString("uuid", uuid)
            putBoolean("enable", enable)
            putStringArrayList("components", arrayListOf(appComponent.flattenToString()))
        })
    }

    /**
     * The activity class is always HomeActivity; only the alias component in the intent differs.
     * `setup()` takes it through create, start and resume before returning.
     */
    private fun edit(alias: String = "EnableProfileEditActivity", enable: Boolean = true) = Robolectric.buildActivity(HomeActivity::class.java,
        locale("com.twofortyfouram.locale.intent.action.EDIT_SETTING", alias, enable)).setup()

    /**
     * Blocks on the IO dispatcher for the DAO read and yields null while no profile with `uuid`
     * exists.
     */
    private fun stored() = runBlocking(Dispatchers.IO) { profiles.getProfileByUuid(uuid) }

    /**
     * `isShown` drops TextViews that are inflated but hidden, so a label only counts when it is
     * visible on screen.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> if (view.isShown) listOf(view.text.toString()) else emptyList()
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Depth-first search that returns the first visible TextView whose text equals `text` exactly,
     * or null if there is none.
     */
    private fun find(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text && view.isShown -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    /** The texts of home's list, laid out in a phone-sized window. */
    private fun homeTexts(home: HomeActivity): List<String> = home.recyclerView.let { list ->
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        // Without this explicit measure and layout the RecyclerView binds no rows, so `texts`
        // would come back empty whatever the data.
        list.layout(0, 0, 1080, 1920)
        texts(list)
    }

    /**
     * `first` throws if home's model has no item for `appComponent`, so tests fail early when the
     * app is not listed.
     */
    private fun appLabel() = component.launcherModel.allItems()
        .first { (it as? AppInfoItem)?.component?.component == appComponent }.getTitle().toString()

    /** A pro user's automation app creates the profile with the app: the editor hands it back on leaving. */
    private fun createProfileAsPro() {
        BillingClient.addPurchase(Purchase("order-1", listOf(BillingManager.PRO_SKU), 1L, "token-1",
            Purchase.PurchaseState.PURCHASED, false))
        // Adding the purchase alone does not grant pro; the restore is what makes the billing
        // manager pick it up.
        component.billingManager.restorePurchases()
        assertTrue(idleUntil { component.billingManager.proState.isPro })

        val editor = edit()
        val activity = editor.get()
        // The profile is stored while the editor is still open, before any Back press.
        assertTrue(idleUntil { stored() != null })
        // Leaving the editor is what sets the result: RESULT_OK plus a bundle echoing `uuid` and
        // `enable = true`.
        activity.onBackPressed()
        assertTrue(idleUntil { shadowOf(activity).resultCode == Activity.RESULT_OK })
        val result = shadowOf(activity).resultIntent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE")!!
        assertEquals(uuid, result.getString("uuid"))
        assertTrue(result.getBoolean("enable"))
        // The finished edit goes away, as the system ends it.
        editor.pause().stop().destroy()
    }

    @Before
    fun installPluginHost() {
        // Runs before each test so every test starts unpaid, with the host package present in the
        // package manager.
        BillingClient.reset()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "net.dinglisch.android.taskerm"
            applicationInfo = ApplicationInfo().apply { packageName = "net.dinglisch.android.taskerm" }
        })
    }

    @Test
    fun unpaidUserGetsTheProPromptAndNoProfile() {
        // Without pro, the editor only toasts the prompt, answers RESULT_CANCELED and stores
        // nothing.
        val activity = edit().get()
        idle()
        assertEquals(app.getString(R.string.purchase_pro_required), ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertNull(stored())
    }

    @Test
    fun firingTheProfileShowsItsAppsOnTheRunningHomeAndTakesThemAway() {
        createProfileAsPro()
        val home = launchHome().get()
        idle()
        val label = appLabel()
        assertFalse(label in homeTexts(home))

        // Fire with the default `enable = true` adds the label to home's list; the second fire,
        // with `enable = false`, removes it again.
        app.sendBroadcast(locale("com.twofortyfouram.locale.intent.action.FIRE_SETTING", null))
        assertTrue(idleUntil { label in homeTexts(home) })
        app.sendBroadcast(locale("com.twofortyfouram.locale.intent.action.FIRE_SETTING", null, enable = false))
        assertTrue(idleUntil { label !in homeTexts(home) })
    }

    @Test
    fun aTappedProfileGoesBackAtOnceAndBackWithNoPickCancels() {
        createProfileAsPro()
        // Disabling lists the stored profiles; a tap on one hands it back to the automation app.
        val pickerEdit = edit("DisableProfileEditActivity", enable = false)
        val picker = pickerEdit.get()
        assertTrue(idleUntil { find(picker.dialogRoot, appLabel()) != null })
        var row = find(picker.dialogRoot, appLabel())!!
        // Climbs from the label's TextView to the RecyclerView's direct child, the row view that
        // takes the click.
        while (row.parent !is RecyclerView) row = row.parent as View
        row.performClick()
        assertTrue(idleUntil { shadowOf(picker).resultCode == Activity.RESULT_OK })
        assertTrue(picker.isFinishing)
        val result = shadowOf(picker).resultIntent
        assertEquals(uuid, result.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE")!!.getString("uuid"))
        assertFalse(result.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE")!!.getBoolean("enable"))
        // The blurb is checked only for its ending, the app's label.
        assertTrue(result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB")!!.endsWith(appLabel()))
        pickerEdit.pause().stop().destroy()

        // Back with nothing picked closes the sheet, picking nothing; the next Back leaves the edit, cancelled.
        val cancelled = edit("DisableProfileEditActivity", enable = false).get()
        assertTrue(idleUntil { find(cancelled.dialogRoot, appLabel()) != null })
        // The first Back closes just the picker sheet, so no dialog remains and the activity stays
        // open. The second Back finishes it with RESULT_CANCELED.
        cancelled.onBackPressed()
        idle()
        assertFalse(component.dialogManager.hasDialog())
        assertFalse(cancelled.isFinishing)
        cancelled.onBackPressed()
        assertTrue(idleUntil { cancelled.isFinishing })
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).resultCode)
    }
}
