package dralalio.launcher.text

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Typeface
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.launchHome
import dralalio.launcher.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import app.purchase.BillingManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration

/** The font picker in Settings → Look: each font type reaches the home tiles; an import keeps its checks. */
@RunWith(RobolectricTestRunner::class)
class FontSettingsTest {
    init {
        // Every test starts unpaid
        BillingClient.reset()
    }

    // closed after each test: an activity left started would be recreated by a later test's theme change
    private val controller = launchHome()
    private val activity get() = controller.get()
    private val component = LauncherApplication.getOrCreateComponent(activity)
    private val fonts = component.textProvider
    private var look: ActivityController<SettingsActivity>? = null
    /** The settings screen as it is now: each font change recreates it. */
    private val settings get() = look!!.get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    @After
    fun close() {
        look?.close()
        controller.close()
    }

    private fun settle(done: () -> Boolean) = repeat(40) { if (!done()) { Thread.sleep(25); idle() } }

    /** Taps the row, button or box that shows [text] under [root]. */
    private fun tap(root: View, text: String) {
        fun find(v: View): View? = when {
            v is TextView && v.text.toString() == text && v.isShown -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        generateSequence(find(root)!!) { it.parent as? View }.first { it.isClickable }.performClick()
        idle()
    }

    /** Settings → Look, opened from home, which stops behind it. */
    private fun openLook() {
        activity.openSettings()
        controller.pause()
        look = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        controller.stop()
        tap(settings.window.decorView, activity.getString(R.string.pref_category_look))
    }

    /** Taps Font in Look; the font files are listed off the main thread. */
    private fun openFonts() {
        tap(settings.window.decorView, activity.getString(R.string.pref_font))
        settle { component.dialogManager.hasDialog() }
    }

    private fun pick(textRes: Int) {
        openFonts()
        tap(settings.dialogRoot, activity.getString(textRes))
    }

    /** The typeface a freshly inflated home tile gets. */
    private fun tileTypeface(): Typeface = activity.layoutInflater.inflate(R.layout.home_tile_default, null)
        .let { tile -> generateSequence(listOf(tile)) { it.filterIsInstance<ViewGroup>().flatMap { g -> (0 until g.childCount).map(g::getChildAt) } }
            .takeWhile { it.isNotEmpty() }.flatten().filterIsInstance<TextView>().first().typeface }

    @Test
    fun eachFontTypeReachesTheHomeTiles() {
        openLook()
        pick(R.string.font_name_system)
        assertEquals(Typeface.DEFAULT, tileTypeface())
        assertEquals(0, component.preferences.getInt(FontSettings.PREF_FONT_TYPE, -1))

        pick(R.string.font_name_default_v2)
        assertEquals(ResourcesCompat.getFont(activity, R.font.work_sans), tileTypeface())
        val defaultBold = fonts.fontSet.getTypeface(false, true)

        pick(R.string.font_family_niagara_pro)
        assertEquals(3, component.preferences.getInt(FontSettings.PREF_FONT_TYPE, -1))
        assertNotEquals(defaultBold, fonts.fontSet.getTypeface(false, true))
    }

    class Documents : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
                addRow(arrayOf<Any>(uri.lastPathSegment!!, file(uri).length()))
            }
        private fun file(uri: Uri) = File(context!!.cacheDir, uri.lastPathSegment!!)
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    /** The user buys pro in the store stand-in, and the app restores it (background threads). */
    private fun buyPro() {
        val billing = component.billingManager
        settle { false }
        BillingClient.addPurchase(Purchase("order-1", listOf(BillingManager.PRO_SKU), 1L, "token-1",
            Purchase.PurchaseState.PURCHASED, false))
        settle { false }
        billing.restorePurchases()
        settle { billing.proState.isPro }
        assertTrue(billing.proState.isPro)
    }

    /** A font file the user has on the device, offered by the documents provider. */
    private fun handwritingFont(): Uri {
        Robolectric.setupContentProvider(Documents::class.java, "test.documents")
        activity.resources.openRawResource(R.font.josefin_sans_regular).use { font ->
            File(activity.cacheDir, "Handwriting.ttf").outputStream().use { font.copyTo(it) }
        }
        return Uri.parse("content://test.documents/Handwriting.ttf")
    }

    private fun import(name: String) {
        val uri = Uri.parse("content://test.documents/$name")
        shadowOf(activity.contentResolver).registerInputStream(uri, File(activity.cacheDir, name).inputStream())
        component.permissionChecks.dispatchActivityResult(activity, FontSettings.REQUEST_CODE_FONT_PICK,
            Activity.RESULT_OK, Intent().setData(uri))
        idle()
    }

    @Test
    fun importKeepsItsProAndValidityChecks() {
        handwritingFont()
        // Robolectric's typeface stand-in loads any bytes as a font, so the size limit is the
        // validity check it can show
        RandomAccessFile(File(activity.cacheDir, "huge.ttf"), "rw").use { it.setLength(FontSettings.MAX_FONT_FILE_SIZE_IN_BYTES + 1) }

        // not pro: refused
        import("Handwriting.ttf")
        assertEquals(activity.getString(R.string.error_font_invalid), ShadowToast.getTextOfLatestToast())
        assertFalse(File(activity.filesDir, "fonts/Handwriting.ttf").exists())

        buyPro()

        ShadowToast.reset()
        import("Handwriting.ttf")
        assertNull(ShadowToast.getTextOfLatestToast())
        assertEquals(1, component.preferences.getInt(FontSettings.PREF_FONT_TYPE, -1))
        // hybrid mode (on by default) puts the imported font in the hybrid slots
        assertNotEquals(ResourcesCompat.getFont(activity, R.font.josefin_sans), fonts.fontSet.getTypeface(true, false))

        import("huge.ttf")
        assertEquals(activity.getString(R.string.error_font_invalid), ShadowToast.getTextOfLatestToast())
        assertFalse(File(activity.filesDir, "fonts/huge.ttf").exists())
        assertEquals("Handwriting.ttf", component.preferences.getString(FontSettings.PREF_CUSTOM_FONT_FILE_NAME, null))
    }

    @Test
    fun hybridBoxTogglesOncePerTapAndTheFontFollows() {
        val uri = handwritingFont()
        buyPro()
        openLook()
        openFonts()
        // the sheet's add button opens the custom font dialog; its button opens the system file picker
        tap(settings.dialogRoot, activity.getString(R.string.font_add_custom_font))
        tap(settings.dialogRoot, activity.getString(R.string.font_add_custom_font_button))
        val picker = shadowOf(settings).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        shadowOf(activity.contentResolver).registerInputStream(uri, File(activity.cacheDir, "Handwriting.ttf").inputStream())
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        idle()
        assertEquals("Handwriting.ttf", component.preferences.getString(FontSettings.PREF_CUSTOM_FONT_FILE_NAME, null))

        // the font in use opens its dialog again, with the hybrid box on
        openFonts()
        tap(settings.dialogRoot, fonts.currentFontName())
        val box = { settings.dialogRoot.findViewById<CompoundButton>(R.id.dialog_checkbox) }
        val text = { settings.dialogRoot.findViewById<TextView>(R.id.dialog_message) }
        val workSans = ResourcesCompat.getFont(activity, R.font.work_sans)
        assertTrue(box().isChecked)
        assertEquals(workSans, text().typeface)

        // off: the screen is rebuilt in the imported font, and the box stays off
        box().performClick()
        idle()
        assertFalse(component.preferences.getBoolean(FontSettings.PREF_HYBRID_MODE, true))
        assertFalse(box().isChecked)
        assertNotEquals(workSans, text().typeface)
        assertEquals(fonts.fontSet.getTypeface(false, false), text().typeface)

        // on again: back to Work Sans for the plain text
        box().performClick()
        idle()
        assertTrue(component.preferences.getBoolean(FontSettings.PREF_HYBRID_MODE, false))
        assertTrue(box().isChecked)
        assertEquals(workSans, text().typeface)
    }
}
