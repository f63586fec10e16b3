/*
 * Checks that icon shape, icon size, an icon pack applied from a pack app, and a custom icon
 * picked from an app's popup each change the icon drawn for the launcher's own app, on home and in
 * all apps. startHome pins that app to home and must run first, since it sets label, which tile()
 * searches for. Changes go through real screens and then home is resumed, laid out and compared by
 * drawable identity or size. PackResources stands in for the pack app's resources: an appfilter
 * naming home's activity, and one drawable that records being drawn.
 */
package dralalio.launcher.icon

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherApps
import android.content.pm.PackageInfo
import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.util.Xml
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.purchase.ActionsDialogModel
import app.purchase.AppInfoItem
import dralalio.launcher.R
import dralalio.launcher.findText
import dralalio.launcher.shownTexts
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.launchHome
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.shortcut.StartingLauncherApps
import dralalio.launcher.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPackageManager
import java.io.StringReader
import java.lang.reflect.Proxy
import java.time.Duration

/** Icon shape, size, icon packs applied from a pack app, and custom icons, as home and all apps show them. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StartingLauncherApps::class])
class IconsTest {
    /**
     * Getters, so each use reads the current application and its current component.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val component get() = LauncherApplication.getOrCreateComponent(app)
    private lateinit var home: ActivityController<HomeActivity>
    private lateinit var label: String

    /**
     * Runs twenty rounds of 100 ms looper time with 20 ms real sleeps, so the app's background
     * work gets real time to post its results.
     */
    private fun settle() = repeat(20) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }

    /** Taps the list row that shows [text]. */
    private fun tapRow(root: View, text: String) {
        // Climbs to the RecyclerView's child so the click lands on the row, not on the text inside
        // it.
        var row = findText(root, text)!!
        while (row.parent !is RecyclerView) row = row.parent as View
        row.performClick()
        settle()
    }

    /**
     * Measures and lays out the list exactly at the given size so it binds rows whose children can
     * be read. The defaults are a phone-sized 1080 by 1920.
     */
    private fun layout(list: RecyclerView, width: Int = 1080, height: Int = 1920) {
        list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, width, height)
    }

    /** Home as started by the system, with the launcher's own app pinned to it. */
    private fun startHome() {
        // The launcher lists its own home activity. That item is the one pinned, and its display
        // name becomes the label that later searches use.
        val item = component.launcherModel.items.filterIsInstance<AppInfoItem>()
            .first { it.component.className == HomeActivity::class.java.name }
        label = item.getDisplayName().toString()
        // LauncherApps resolves the app's activity, as on a device.
        val user = Process.myUserHandle()
        shadowOf(app.getSystemService(LauncherApps::class.java)).addActivity(user,
            StartingLauncherApps.activity(app, item.component.component, label, user))
        // Pinned before launchHome, so home's list holds the tile from its first bind.
        component.feedManager.pinnedFeed.addItems(listOf(item))
        home = launchHome()
        settle()
    }

    /** The app's tile in the list home shows now. */
    private fun tile(): View {
        val list = home.get().recyclerView
        layout(list)
        // Takes the first child showing the label; first throws if no laid-out row shows it.
        return (0 until list.childCount).map { list.getChildAt(it) }.first { label in shownTexts(it) }
    }

    private fun shownIcon(): Drawable {
        settle()
        return tile().findViewById<ImageView>(R.id.icon_image_view).drawable
    }

    /** The icon the app shows on home and in all apps. */
    private fun shownOnHomeAndInAllApps(): Pair<Drawable, Drawable> {
        // Home is shown again at the end, so later tile() calls read home's list rather than all
        // apps.
        component.settings.showHome()
        val onHome = shownIcon()
        component.settings.showAllApps()
        val inAllApps = shownIcon()
        component.settings.showHome()
        return onHome to inAllApps
    }

    /** Settings → Look, opened from home, which is then stopped behind it. */
    private fun openLookSettings(): SettingsActivity {
        home.get().openSettings()
        val intent = shadowOf(home.get()).nextStartedActivity
        // Home pauses and stops before settings is built, as it would when hidden behind it.
        home.pause().stop()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        // A 4000 px tall list attaches every row without scrolling. It is laid out again after
        // Look opens, since the list then holds Look's rows.
        layout(settings.findViewById(R.id.settings_list), 480, 4000)
        tapRow(settings.findViewById(R.id.settings_list), settings.getString(R.string.pref_category_look))
        layout(settings.findViewById(R.id.settings_list), 480, 4000)
        return settings
    }

    private fun backHome(settings: SettingsActivity) {
        // finish only marks settings finishing. Home then restarts and resumes, and is settled so
        // it redraws with the new preferences.
        settings.finish()
        home.restart().resume()
        settle()
    }

    @Test
    fun iconShapeAndSizeFromTheLookSettingsRedrawTheIconsShown() {
        startHome()
        val (homeBefore, allAppsBefore) = shownOnHomeAndInAllApps()
        var settings = openLookSettings()
        tapRow(settings.findViewById(R.id.settings_list), settings.getString(R.string.icon_shape))
        tapRow(settings.dialogRoot, settings.getString(R.string.icon_shape_circle))
        backHome(settings)
        // Choosing circle in the shape sheet stores 2 under the shape key.
        assertEquals(2, component.preferences.getInt("dralalio.launcher.key.ICON_SHAPE", 0))
        val (homeCircle, allAppsCircle) = shownOnHomeAndInAllApps()
        // assertNotSame compares identity: the shown drawables must be new objects after the
        // change, not merely equal ones.
        assertNotSame(homeBefore, homeCircle)
        assertNotSame(allAppsBefore, allAppsCircle)
        // At this point, before the size slider is touched, the icon's intrinsic width is the
        // app_icon_size_d dimension in pixels.
        assertEquals(app.resources.getDimensionPixelSize(R.dimen.app_icon_size_d), homeCircle.intrinsicWidth)

        // The size slider dragged to its end: the largest icons.
        settings = openLookSettings()
        val list = settings.findViewById<RecyclerView>(R.id.settings_list)
        var row = findText(list, settings.getString(R.string.pref_icon_size))!!
        // Climbs to the settings list's direct child, the whole size row, so the search below
        // covers its seek bar.
        while (row.parent !== list) row = row.parent as View
        // generateSequence yields the row's views one depth level at a time and stops at the first
        // empty level, so flatten and first give the shallowest SeekBar.
        val bar = (row as ViewGroup).let { r -> generateSequence(listOf<View>(r)) { level ->
            level.flatMap { v -> if (v is ViewGroup) (0 until v.childCount).map { v.getChildAt(it) } else emptyList() }
                .ifEmpty { null } }.flatten().first { it is SeekBar } }
        val t = SystemClock.uptimeMillis()
        val y = bar.height / 2f
        // Pressing at x = 1 and moving to width - 1 drags the thumb to the far end, 50 ms per
        // step.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, y, 0))
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, bar.width - 1f, y, 0))
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, bar.width - 1f, y, 0))
        backHome(settings)
        val large = app.resources.getDimensionPixelSize(R.dimen.app_icon_size_h)
        val (homeLarge, allAppsLarge) = shownOnHomeAndInAllApps()
        assertEquals(large, homeLarge.intrinsicWidth)
        assertEquals(large, allAppsLarge.intrinsicWidth)
    }

    @Test
    fun anIconPackAppAppliesItsPackToTheIconsShownAndAMissingPackClosesTheScreen() {
        // No package with the name given in the extra is installed, so the apply screen finishes
        // during setup.
        val missing = Robolectric.buildActivity(ApplyIconPackActivity::class.java,
            Intent().putExtra("packageName", "com.example.none")).setup().get()
        assertTrue(missing.isFinishing)

        startHome()
        val before = shownOnHomeAndInAllApps()
        val pack = applyPack()
        assertEquals("Example icons", component.iconManager.getIconPackLabel())
        // The appfilter maps home's activity to the pack's drawable, which its icon is drawn from.
        val after = shownOnHomeAndInAllApps()
        assertNotSame(before.first, after.first)
        assertNotSame(before.second, after.second)
        // The pack drawable's draw ran, so the new icon was painted from it.
        assertTrue(pack.icon.drawn)
    }

    @Test
    fun aCustomIconPickedFromTheAppsPopupIsShownOnItsTileAndStored() {
        startHome()
        val pack = applyPack()
        val before = shownIcon()
        // Reset here, so that a later true shows the pack drawable was drawn again, this time for
        // the custom icon.
        pack.icon.drawn = false

        tile().performLongClick()
        settle()
        // A long click on the tile opens the app's actions dialog, whose edit-icon row opens the
        // custom icon picker.
        assertTrue(component.dialogManager.currentDialog is ActionsDialogModel)
        tapRow(home.get().dialogRoot, app.getString(R.string.app_options_edit_icon))
        assertTrue(component.settings.screen is SelectCustomIconScreen)
        val list = home.get().recyclerView
        // The list must be laid out for findViewHolderForAdapterPosition to find the first
        // CustomIconItem's row. With no such item the index is -1 and !! throws.
        layout(list)
        val pick = component.settings.screen.getItems().indexOfFirst { it is CustomIconItem }
        list.findViewHolderForAdapterPosition(pick)!!.itemView.performClick()
        settle()

        assertTrue(pack.icon.drawn)
        assertNotSame(before, shownIcon())
        val item = component.launcherModel.items.filterIsInstance<AppInfoItem>().first { it.getDisplayName() == label }
        // The icon entry is keyed by the item's model id and type and by the user's serial number
        // as text, so stored bytes show the pick was saved.
        val user = component.cacheStore.getSerialNumber(item.component.user).toString()
        assertNotNull(component.database.iconDao.queryEntry(item.itemModel.id, item.itemModel.type, user)?.bytes)
    }

    /** Applies the pack of an installed icon-pack app from its own apply screen, as the pack app starts it. */
    private fun applyPack(): PackResources {
        // Installs a package with a fixed label first, so the launcher can find the pack app and
        // show its name.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.pack"
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.example.pack"
                nonLocalizedLabel = "Example icons"
            }
        })
        val pack = PackResources(app.resources)
        // Registers these resources for the pack package in the shadow package manager, which
        // hands them to the app's code for that package.
        ShadowPackageManager.resources["com.example.pack"] = pack
        val screen = Robolectric.buildActivity(ApplyIconPackActivity::class.java,
            Intent().putExtra("packageName", "com.example.pack")).setup().get()
        settle()
        assertEquals("Example icons", screen.findViewById<TextView>(R.id.content_text_view).text.toString())
        // Applying starts home with the HOME category, returning the user to the launcher.
        screen.findViewById<TextView>(R.id.button_positive).performClick()
        assertTrue(shadowOf(app).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        settle()
        return pack
    }

    /** The resources of an icon-pack app: an appfilter that maps home's activity to its one drawable, which it lists. */
    private class PackResources(base: Resources) : Resources(base.assets, base.displayMetrics, base.configuration) {
        /**
         * A single instance, so every lookup of home_icon returns it and its drawn flag records
         * any draw.
         */
        val icon = PackIcon()

        class PackIcon : ColorDrawable(Color.GREEN) {
            var drawn = false
            // Only records the call; nothing is painted.
            override fun draw(canvas: Canvas) { drawn = true }
        }

        /**
         * Ids 1 to 3 are keys for getXml and getDrawable below. 0 stands for a name not found, as
         * Resources.getIdentifier returns.
         */
        override fun getIdentifier(name: String, type: String, pkg: String) = when ("$type/$name") {
            "xml/appfilter" -> 1
            "drawable/home_icon" -> 2
            "xml/drawable" -> 3
            else -> 0
        }

        override fun getXml(id: Int): XmlResourceParser {
            // Id 3 yields the drawable list. Any other id, including the appfilter's 1, yields the
            // appfilter, with a scale factor and an item mapping HomeActivity's component to
            // home_icon.
            val xml = if (id == 3) "<resources><category title=\"Apps\"/><item drawable=\"home_icon\"/></resources>"
            else "<resources><scale factor=\"0.8\"/><item component=\"ComponentInfo{dralalio.launcher/" +
                "dralalio.launcher.ui.HomeActivity}\" drawable=\"home_icon\"/></resources>"
            val parser = Xml.newPullParser().apply { setInput(StringReader(xml)) }
            // A dynamic proxy lets the plain pull parser over the XML text pass as an
            // XmlResourceParser, forwarding every call to it by reflection.
            return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(XmlResourceParser::class.java)) { _, method, args ->
                method.invoke(parser, *(args ?: emptyArray()))
            } as XmlResourceParser
        }

        override fun getDrawable(id: Int, theme: Theme?): Drawable = if (id == 2) icon else super.getDrawable(id, theme)
    }
}
