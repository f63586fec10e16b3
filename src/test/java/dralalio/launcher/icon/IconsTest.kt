package dralalio.launcher.icon

import android.content.ComponentName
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
import android.util.Xml
import android.widget.TextView
import app.purchase.AppInfoItem
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.dialog.SelectionSheetModel
import dralalio.launcher.dialog.SheetItems
import dralalio.launcher.launchHome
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPackageManager
import java.io.StringReader
import java.lang.reflect.Proxy

/** Icon shape, icon packs applied from a pack app, and custom icons, as the app joins them. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StartingLauncherApps::class])
class IconsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val component get() = LauncherApplication.getOrCreateComponent(app)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun shapeSheetMarksTheStoredShapeSavesTheChoiceAndRedrawsTheIcons() {
        launchHome()
        idle()
        val before = component.gestureHandler.items
        component.iconManager.showShapeDialog(component)
        @Suppress("UNCHECKED_CAST")
        val sheet = component.dialogManager.currentDialog as SelectionSheetModel<Int>
        val marked = sheet.items.filterIsInstance<SheetItems.SelectableItem<*>>().filter { it.selected }.map { it.id }
        // The stored (default) squircle and the reshape switch, which is on by default.
        assertEquals(listOf(3, Int.MIN_VALUE), marked)

        sheet.onSelection!!.invoke(listOf(2))
        repeat(5) { idle(); Thread.sleep(20) }
        val prefs = component.preferences
        assertEquals(2, prefs.getInt("dralalio.launcher.key.ICON_SHAPE", 0))
        assertTrue(prefs.getString("dralalio.launcher.key.ADAPTIVE_ICON_SHAPE_PATH", "")!!.startsWith("M50 0A50 50"))
        // The app items are built anew, so their icons are drawn with the new shape.
        assertNotSame(before.first(), component.gestureHandler.items.first())
    }

    @Test
    fun anIconPackAppAppliesItsPackAndAMissingPackClosesTheScreen() {
        val missing = Robolectric.buildActivity(ApplyIconPackActivity::class.java,
            Intent().putExtra("packageName", "com.example.none")).setup().get()
        assertTrue(missing.isFinishing)

        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.pack"
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.example.pack"
                nonLocalizedLabel = "Example icons"
            }
        })
        val pack = PackResources(app.resources)
        ShadowPackageManager.resources["com.example.pack"] = pack
        val screen = Robolectric.buildActivity(ApplyIconPackActivity::class.java,
            Intent().putExtra("packageName", "com.example.pack")).setup().get()
        repeat(20) { idle(); Thread.sleep(20) }
        assertEquals("Example icons", screen.findViewById<TextView>(R.id.content_text_view).text.toString())
        screen.findViewById<TextView>(R.id.button_positive).performClick()

        assertEquals("Example icons", component.iconManager.getIconPackLabel())
        assertEquals("com.example.pack", component.iconManager.iconPackPackage)
        assertTrue(shadowOf(app).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        // The appfilter maps home's activity to the pack's drawable, which its icon is drawn from.
        val home = ComponentName(app, HomeActivity::class.java)
        val user = Process.myUserHandle()
        shadowOf(app.getSystemService(LauncherApps::class.java)).addActivity(user, StartingLauncherApps.activity(app, home, "Home", user))
        val item = component.gestureHandler.items.filterIsInstance<AppInfoItem>().first { it.component.component == home }
        assertNotNull(component.iconManager.getAppIcon(component.database.iconDao, item.itemModel, item.component))
        assertTrue(pack.icon.drawn)
    }

    /** The resources of an icon-pack app: an appfilter that maps home's activity to its one drawable. */
    private class PackResources(base: Resources) : Resources(base.assets, base.displayMetrics, base.configuration) {
        val icon = PackIcon()

        class PackIcon : ColorDrawable(Color.GREEN) {
            var drawn = false
            override fun draw(canvas: Canvas) { drawn = true }
        }

        override fun getIdentifier(name: String, type: String, pkg: String) = when ("$type/$name") {
            "xml/appfilter" -> 1
            "drawable/home_icon" -> 2
            else -> 0
        }

        override fun getXml(id: Int): XmlResourceParser {
            val parser = Xml.newPullParser().apply {
                setInput(StringReader("<resources><scale factor=\"0.8\"/><item component=\"ComponentInfo{dralalio.launcher/" +
                    "dralalio.launcher.ui.HomeActivity}\" drawable=\"home_icon\"/></resources>"))
            }
            return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(XmlResourceParser::class.java)) { _, method, args ->
                method.invoke(parser, *(args ?: emptyArray()))
            } as XmlResourceParser
        }

        override fun getDrawable(id: Int, theme: Theme?): Drawable = if (id == 2) icon else super.getDrawable(id, theme)
    }

    @Test
    fun aCustomIconIsStoredForItsAppAndKeptAfterARestart() {
        val component = component
        val item = component.gestureHandler.items.filterIsInstance<AppInfoItem>().first()
        val pack = IconPackData(app, app.resources, app.packageName)
        val icon = IconResource(pack, R.drawable.ic_circle_24dp)
        component.iconManager.put(component, item, AppIconItem(icon, pack.loadDrawableById(icon.resId)!!))
        val key = item.itemModel
        val user = component.cacheStore.getSerialNumber(item.component.user).toString()

        app.onTerminate()
        val rebuilt = LauncherApplication.getOrCreateComponent(app)
        assertNotSame(component, rebuilt)
        assertNotNull(rebuilt.database.iconDao.queryEntry(key.id, key.type, user)?.bytes)
        assertNotNull(rebuilt.iconManager.getAppIcon(rebuilt.database.iconDao, key, item.component))
    }
}
