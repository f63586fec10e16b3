/*
 * Installs 52 launchable packages, starts home, and then exercises the all-apps list through
 * home's alphabet scrollbar strip, the hide-scrollbar setting, a pro-only double tap on the strip,
 * and the search field. Letters are read by drawing the strip into a recording Canvas, and rows
 * are read from `component.settings.screen`. Because list rebuilds finish off the main thread,
 * `settle` is called after every action that changes the list.
 */
package dralalio.launcher.scrollbar

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.LinearLayoutManager
import app.purchase.BillingManager
import app.purchase.SearchScreen
import app.purchase.TextRowItem
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.idleMainUntil
import dralalio.launcher.launchHome
import dralalio.launcher.settings.openSettingsScreen
import dralalio.launcher.settings.tapRow
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The all-apps list, its alphabet scrollbar and the search, from home as the app starts it. */
@RunWith(RobolectricTestRunner::class)
class AllAppsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Two labels per letter, 52 in total; for 'K' these are "Kardinal app" and "Kolumn app", and
     * sorting puts the 'a' label before the 'o' one.
     */
    private val labels = ('A'..'Z').flatMap { c -> listOf("${c}ardinal app", "${c}olumn app") }

    /**
     * Kotlin runs initializers in declaration order, so this block installs the packages before
     * `home` is launched below, and home's model sees them at its first load.
     */
    init {
        // Every test starts unpaid
        BillingClient.reset()
        val pm = shadowOf(app.packageManager)
        for ((i, label) in labels.withIndex()) {
            // Package names follow each label's index; "Kardinal app" is index 20 (K is the 11th
            // letter, times 2), giving "test.app20", which the search test relies on.
            val pkg = "test.app$i"
            val appInfo = ApplicationInfo().apply { packageName = pkg; name = label }
            val activity = ActivityInfo().apply {
                packageName = pkg; name = "$pkg.Main"; applicationInfo = appInfo
                nonLocalizedLabel = label; exported = true
            }
            pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = appInfo; activities = arrayOf(activity) })
            // The MAIN/LAUNCHER resolve entry is what lets a launcher query find each package as
            // an app.
            pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                ResolveInfo().apply { activityInfo = activity; nonLocalizedLabel = label })
        }
    }

    private val home = launchHome().get()
    private val component = LauncherApplication.getOrCreateComponent(home)
    private val list = home.recyclerView

    /** Lets the list rebuilds (run off the main thread) land, then lays the list out. */
    private fun settle() {
        // 20 rounds of 100 ms main-looper time plus 20 ms of real sleep, so background rebuilds
        // have time to post their results.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        // Both specs are 0, meaning UNSPECIFIED, followed by an explicit 480×800 layout so that
        // rows get bound.
        list.measure(0, 0)
        list.layout(0, 0, 480, 800)
    }

    private fun appRows() = component.settings.screen.getItems().filterIsInstance<TextRowItem>()

    /** The letters that home's scroller strip [view] draws now. */
    private fun drawnLetters(view: ScrollbarView): List<String> {
        val drawn = mutableListOf<String>()
        // The Canvas records text instead of painting it; only the drawText(String, Float, Float,
        // Paint) overload is captured.
        view.draw(object : Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { drawn += text }
        })
        // Single-character strings are taken to be the section letters.
        return drawn.filter { it.length == 1 }
    }

    @Test
    fun homesScrollerCarriesTheAllAppsLettersAndADragOnItOpensAllAppsAtTheLetter() {
        settle()
        val view = list.parent as ScrollbarView
        assertTrue(drawnLetters(view).containsAll(listOf("A", "K", "Z")))

        // Drag along home's strip at the end edge, to the middle of the track
        val x = view.width - 4f
        val y = view.height / 2f
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y + 1, 0))
        settle()
        // The section is read while the finger is still down, before ACTION_UP.
        val letter = home.findViewById<ScrollbarHandle>(R.id.scrollbar_handle).currentSection as LetterItem
        // The finger is lifted: all apps lists every app, and stays at the letter and still scrolls
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y + 1, 0))
        settle()
        val rows = appRows().filter { it.item.getLabel() in labels }
        assertEquals(labels.sorted(), rows.map { it.item.getLabel() })
        val layout = list.layoutManager as LinearLayoutManager
        val first = layout.findFirstVisibleItemPosition()
        val firstApp = component.settings.screen.getItems().drop(first).filterIsInstance<TextRowItem>().first()
        // The first visible app row begins with the letter the drag reached, and that letter is
        // not "A", so the list really jumped.
        assertEquals(letter.text, firstApp.item.getLabel().take(1))
        assertTrue(letter.text != "A")
        list.scrollBy(0, 200)
        assertTrue(layout.findFirstVisibleItemPosition() > first)

        // Back on home with Look → Hide scrollbar on home turned on, home's strip shows no letters
        home.onBackPressed()
        val settings = home.openSettingsScreen()
        // Each tap opens the category, then toggles the row inside it.
        for (title in listOf(R.string.pref_category_look, R.string.pref_hide_scrollbar)) settings.tapRow(settings.getString(title))
        settle()
        assertEquals(emptyList<String>(), drawnLetters(view))
    }

    @Test
    fun aProUsersDoubleTapOnTheScrollerLocksTheScreen() {
        // The user buys pro in the store stand-in and turns the lock action on in Features
        BillingClient.addPurchase(Purchase("order-1", listOf(BillingManager.PRO_SKU), 1L, "token-1",
            Purchase.PurchaseState.PURCHASED, false))
        component.billingManager.restorePurchases()
        assertTrue(idleMainUntil(Duration.ofMillis(100)) { component.billingManager.proState.isPro })
        val settings = home.openSettingsScreen()
        for (title in listOf(R.string.pref_category_features, R.string.pref_lock_screen_implementation)) {
            settings.tapRow(settings.getString(title))
            settle()
        }

        // Two taps on home's scroller; the lock service is off, so its settings open
        settle()
        val view = list.parent as ScrollbarView
        val x = view.width - 4f
        val y = view.height / 2f
        val t = SystemClock.uptimeMillis()
        // Two down/up pairs 150 ms apart, each lifted 50 ms after its down, with the looper idled
        // 100 ms after each pair.
        for (down in listOf(t, t + 150)) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity?.action)
    }

    @Test
    fun searchNarrowsTheListAndLaunchesTheTappedApp() {
        assertTrue(component.settings.showSearch())
        settle()
        val field = home.findViewById<AppCompatEditText>(R.id.toolbar_text)
        // "Kardinal" matches only one label; "Kolumn app" shares the letter but not the text.
        field.setText("Kardinal")
        settle()
        assertTrue(component.settings.screen is SearchScreen)
        val rows = appRows()
        assertEquals(listOf("Kardinal app"), rows.map { it.item.getLabel() })
        // An item's index in the screen's items is used as its adapter position.
        val holder = list.findViewHolderForAdapterPosition(component.settings.screen.getItems().indexOf(rows[0]))!!
        holder.itemView.performClick()
        val started = shadowOf(app).nextStartedActivity
        assertNotNull(started)
        assertEquals("test.app" + labels.indexOf("Kardinal app"), started.component!!.packageName)
    }
}
