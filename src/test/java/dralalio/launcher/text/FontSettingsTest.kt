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
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.launchHome
import dralalio.launcher.ui.HomeActivity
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
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration

/** The font picker on home: each font type reaches the home tiles; an import keeps its checks. */
@RunWith(RobolectricTestRunner::class)
class FontSettingsTest {
    // closed after each test: an activity left started would be recreated by a later test's theme change
    private val controller = launchHome()
    private val activity get() = controller.get()
    private val component = LauncherApplication.getOrCreateComponent(activity)
    private val fonts = component.textProvider

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    @After
    fun close() { controller.close() }

    private fun settle(done: () -> Boolean) = repeat(40) { if (!done()) { Thread.sleep(25); idle() } }

    private fun pick(textRes: Int) {
        fonts.startFontLoading(component)
        // the font files are listed off the main thread
        settle { component.dialogManager.hasDialog() }
        val text = activity.getString(textRes)
        fun find(v: View): View? = when {
            v is TextView && v.text.toString() == text -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        var row = find(activity.dialogRoot)!!
        while (row.parent !is RecyclerView) row = row.parent as View
        row.performClick()
        idle()
    }

    /** The typeface a freshly inflated home tile gets. */
    private fun tileTypeface(): Typeface = activity.layoutInflater.inflate(R.layout.home_tile_default, null)
        .let { tile -> generateSequence(listOf(tile)) { it.filterIsInstance<ViewGroup>().flatMap { g -> (0 until g.childCount).map(g::getChildAt) } }
            .takeWhile { it.isNotEmpty() }.flatten().filterIsInstance<TextView>().first().typeface }

    @Test
    fun eachFontTypeReachesTheHomeTiles() {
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

    private fun import(name: String) {
        val uri = Uri.parse("content://test.documents/$name")
        shadowOf(activity.contentResolver).registerInputStream(uri, File(activity.cacheDir, name).inputStream())
        component.backupManager.dispatchActivityResult(activity, FontSettings.REQUEST_CODE_FONT_PICK,
            Activity.RESULT_OK, Intent().setData(uri))
        idle()
    }

    @Test
    fun importKeepsItsProAndValidityChecks() {
        Robolectric.setupContentProvider(Documents::class.java, "test.documents")
        activity.resources.openRawResource(R.font.josefin_sans_regular).use { font ->
            File(activity.cacheDir, "Handwriting.ttf").outputStream().use { font.copyTo(it) }
        }
        // Robolectric's typeface stand-in loads any bytes as a font, so the size limit is the
        // validity check it can show
        RandomAccessFile(File(activity.cacheDir, "huge.ttf"), "rw").use { it.setLength(FontSettings.MAX_FONT_FILE_SIZE_IN_BYTES + 1) }

        // not pro: refused
        import("Handwriting.ttf")
        assertEquals(activity.getString(R.string.error_font_invalid), ShadowToast.getTextOfLatestToast())
        assertFalse(File(activity.filesDir, "fonts/Handwriting.ttf").exists())

        // the user buys pro in the store stand-in, and the app restores it (background threads)
        val billing = component.billingManager
        settle { false }
        BillingClient.addPurchase(Purchase("order-1", listOf(BillingManager.PRO_SKU), 1L, "token-1",
            Purchase.PurchaseState.PURCHASED, false))
        settle { false }
        billing.restorePurchases()
        settle { billing.proState.isPro }
        assertTrue(billing.proState.isPro)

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
}
