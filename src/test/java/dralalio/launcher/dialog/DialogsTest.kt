/*
 * Drives the dialog manager on a home activity launched as the system starts it. The tests check
 * what each dialog shows, what its buttons hand back, and how back, taps and a downward drag close
 * it. The colour test goes further: it opens settings from home, stops home behind it, picks in
 * the Look screen's sheets, then returns home and reads the colour and night mode now applied.
 * Each test gets its own home controller from the field initialisers. idle() advances the main
 * looper by two seconds so that posted work and animations finish.
 */
package dralalio.launcher.dialog

import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import app.purchase.LoadSource
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.launchHome
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Dialogs and sheets shown through the dialog manager on home as the app starts it. */
@RunWith(RobolectricTestRunner::class)
class DialogsTest {
    // closed after each test: an activity left started would be recreated by a later test's theme change
    private val controller = launchHome()
    /**
     * A getter, so each use reads the activity the controller currently holds.
     */
    private val activity get() = controller.get()
    private val component = LauncherApplication.getOrCreateComponent(activity)
    private val dialogs = component.dialogManager

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    @After
    fun close() { controller.close() }

    /** The back key, as the system hands it to the activity. */
    private fun pressBack() {
        // Both the down and the up are sent, as the system delivers a back press, and the looper
        // is then idled so any closing work completes.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idle()
    }

    /**
     * Null both when the view is absent and when it exists but is hidden, so assertNull covers a
     * dialog that was removed or only hidden.
     */
    private fun shown(id: Int): TextView? = activity.dialogRoot.findViewById<TextView>(id)?.takeIf { it.isShown }

    /**
     * Climbs from the matching text to the view whose parent is the RecyclerView, which is the
     * list row itself; its activated state marks the current choice. The text must be present
     * under root, or !! throws.
     */
    private fun rowWithText(root: View, text: CharSequence): View {
        fun find(v: View): View? = when {
            v is TextView && v.text.toString() == text.toString() -> v
            v is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        var view = find(root)!!
        while (view.parent !is androidx.recyclerview.widget.RecyclerView) view = view.parent as View
        return view
    }

    @Test
    fun confirmationDialogHandsBackItsButtonsAndCancels() {
        var confirmed = false
        dialogs.show {
            setMessage("Remove widget")
            setTitleChecked("It goes away")
            setButtonResources(R.string.button_okay) { _, _ -> confirmed = true }
            setCancelButton()
        }
        idle()
        // The text given to setMessage shows in dialog_title and the text given to setTitleChecked
        // shows in dialog_message, as these asserts require.
        assertEquals("Remove widget", shown(R.id.dialog_title)!!.text.toString())
        assertEquals("It goes away", shown(R.id.dialog_message)!!.text.toString())
        shown(R.id.button_positive)!!.performClick()
        idle()
        assertTrue(confirmed)
        // Once the positive button has run its callback, the manager holds no current dialog and
        // the title view is gone or hidden.
        assertNull(dialogs.currentDialog)
        assertNull(shown(R.id.dialog_title))

        var cancelled = false
        dialogs.show {
            setMessage("Again")
            setCancelButton { _, _ -> cancelled = true }
        }
        idle()
        // not cancelable: back leaves it, the cancel button closes it
        pressBack()
        assertTrue(dialogs.hasDialog())
        shown(R.id.button_negative)!!.performClick()
        idle()
        assertTrue(cancelled)
        assertFalse(dialogs.hasDialog())

        // cancelable: back closes it
        dialogs.show { setMessage("Gone on back"); setCancelable() }
        idle()
        pressBack()
        assertFalse(dialogs.hasDialog())
        assertNull(shown(R.id.dialog_title))
    }

    @Test
    fun confirmationDialogIsDraggedAway() {
        dialogs.show { setMessage("Drag me"); setCancelButton() }
        idle()
        val box = activity.dialogRoot.findViewById<View>(R.id.dialog)
        val at = IntArray(2).also { box.getLocationInWindow(it) }
        val x = at[0] + box.width / 2f
        val y = at[1] + box.height / 2f
        val t = SystemClock.uptimeMillis()
        // Presses at the box's centre, then moves 200 and 400 px lower at 50 ms steps and lifts at
        // the lowest point. The drag alone must close the dialog.
        for ((i, step) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 200f,
                MotionEvent.ACTION_MOVE to 400f, MotionEvent.ACTION_UP to 400f).withIndex()) {
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50L, step.first, x, y + step.second, 0))
        }
        idle()
        assertFalse(dialogs.hasDialog())
        assertNull(shown(R.id.dialog_title))
    }

    @Test
    fun proToggleShowsThePurchasePreviewToAnUnpaidUser() {
        val billing = component.billingManager
        var reported: Boolean? = null
        dialogs.show {
            setMessage("Feature")
            setToggleWithCheck(billing, false) { _, enabled -> reported = enabled }
        }
        idle()
        val preview = billing.createPurchaseButton(false, LoadSource.FEATURE_PREVIEW)
        // On the test's fresh billing state the positive button carries the purchase preview's
        // title, matched against a button built by the same createPurchaseButton call.
        assertEquals(preview.title.toString(), shown(R.id.button_positive)!!.text.toString())
        assertEquals(activity.getString(R.string.button_keep_disabled), shown(R.id.button_negative)!!.text.toString())
        shown(R.id.button_negative)!!.performClick()
        idle()
        // Keeping the feature disabled closes the dialog without calling the toggle callback, so
        // reported stays null.
        assertNull(reported)
    }

    /** Taps what shows [text] under [root], swiping a settings list on until it comes into view. */
    private fun tapText(root: View, text: CharSequence) {
        fun find(v: View): View? = when {
            v is TextView && v.text.toString() == text.toString() && v.isShown -> v
            v is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        // Makes up to ten tries. A shown match is clicked through its nearest clickable ancestor,
        // or itself, and the looper is idled. Otherwise settings_list, when present, scrolls 400
        // px and the next try looks again.
        repeat(10) {
            val shown = find(root)
            if (shown != null) return generateSequence(shown) { it.parent as? View }.first { it.isClickable }.performClick().let { idle() }
            root.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.settings_list)?.scrollBy(0, 400)
            idle()
        }
        throw AssertionError("\"$text\" is not shown")
    }

    /** Settings → Look from home, which stops behind it; [choose] picks in Look; back returns home. */
    private fun inLook(choose: (SettingsActivity) -> Unit) {
        // The order follows the system's. Home pauses, settings is built from the intent home just
        // started and set up to resumed, and then home stops.
        activity.openSettings()
        controller.pause()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        controller.stop()
        tapText(settings.get().window.decorView, activity.getText(R.string.pref_category_look))
        choose(settings.get())
        // Two back presses are needed before settings is finishing, as asserted next.
        settings.get().onBackPressed()
        settings.get().onBackPressed()
        assertTrue(settings.get().isFinishing)
        settings.pause().stop().destroy()
        // Home restarts and resumes, after which the test expects it to show the chosen look.
        controller.restart().resume()
        idle()
    }

    @Test
    fun colourSheetsShowTheCurrentModeAndApplyTheNewOne() {
        // the text colour of the running home's clock tile
        val homeText = { activity.recyclerView.findViewById<TextView>(R.id.clock).currentTextColor }
        // Before any change, the clock text is opaque white.
        assertEquals(0xFFFFFFFF.toInt(), homeText())
        inLook { settings ->
            tapText(settings.window.decorView, activity.getText(R.string.pref_on_wallpaper_color_mode))
            // The sheet marks the current mode by activating its row; before anything is chosen,
            // that is the automatic row.
            assertTrue(rowWithText(settings.dialogRoot, activity.getText(R.string.text_color_automatic)).isActivated)
            tapText(settings.dialogRoot, activity.getText(R.string.text_color_dark))
            // Picking a mode closes the sheet at once.
            assertFalse(dialogs.hasDialog())
        }
        assertEquals(2, component.preferences.getInt("dralalio.launcher.key.DARK_TEXT_MODE", 0))
        // the running home shows the dark text when the user is back
        assertEquals(0xFF000000.toInt(), homeText())

        // A second visit picks dark in the background colour sheet, which takes effect through
        // AppCompat's global default night mode.
        inLook { settings ->
            tapText(settings.window.decorView, activity.getText(R.string.pref_background_color_mode))
            tapText(settings.dialogRoot, activity.getText(R.string.background_color_dark))
        }
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }
}
