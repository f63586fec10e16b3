package dralalio.launcher.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import app.purchase.TileAdapter
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.idleMainUntil
import dralalio.launcher.launchHome
import dralalio.launcher.ui.HomeActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Adding a widget from the picker, keeping it in the database and removing it. */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private lateinit var home: HomeActivity
    private val component get() = LauncherApplication.getOrCreateComponent(home)
    private lateinit var info: AppWidgetProviderInfo

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** Idles until [done], giving work on background threads real time. */
    private fun idleUntil(done: () -> Boolean) = idleMainUntil(Duration.ofSeconds(1), pauseMs = 20, done = done)

    @Before
    fun start() {
        home = launchHome().get()
        idle()
        info = AppWidgetProviderInfo().apply {
            provider = ComponentName("com.example.clock", "com.example.clock.ClockWidget")
            providerInfo = ActivityInfo().apply {
                packageName = provider.packageName; name = provider.className
                nonLocalizedLabel = "Clock"
                applicationInfo = ApplicationInfo().apply { packageName = provider.packageName }
            }
            minWidth = 200; minHeight = 100; minResizeWidth = 100; minResizeHeight = 80
        }
        shadowOf(AppWidgetManager.getInstance(home)).addInstalledProvider(info)
        shadowOf(component.widgetManager2.host).setAppWidgetIdToAllocate(7)
    }

    /**
     * Robolectric binds only through the calls without a profile, so the picker asks the system's bind
     * dialog; it is answered here as a person allowing it.
     */
    private fun allowBind() {
        val request = shadowOf(home).nextStartedActivityForResult
        shadowOf(AppWidgetManager.getInstance(home))
            .bindAppWidgetId(request.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0), info.provider)
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, null)
        idle()
    }

    private fun homeWidget() = component.iconLayout.dispatcher.item as WidgetTile?

    @Test
    fun pickedWidgetIsStoredShownOnHomeAndRemoved() {
        val screen = WidgetsScreen(component, null)
        screen.onShow()
        val row = screen.getItems().single() as WidgetSecondaryPreviewHsi
        val holder = TileAdapter.createViewHolder(component, component.settings.adapter, FrameLayout(home), 16)
        row.onClick(holder, holder.itemView)
        idle()
        allowBind()

        val tile = homeWidget()!!
        val stored = component.database.scrollbarSections.getWidgetInfos().single()
        assertEquals(stored.widgetId, tile.widgetId)
        assertEquals("com.example.clock", stored.provider)
        assertEquals(info.provider, AppWidgetManager.getInstance(home).getAppWidgetInfo(tile.widgetId).provider)
        // A restart builds the tile again from its row.
        assertEquals(tile.widgetId, WidgetTile(component, stored).widgetId)

        // The dialog waits for the widget's icon, which is made on a background thread.
        tile.onDelete(component)
        assertTrue(idleUntil { home.dialogRoot.findViewById<View>(R.id.button_positive) != null })
        home.dialogRoot.findViewById<View>(R.id.button_positive).performClick()
        idle()
        assertNull(homeWidget())
        assertTrue(component.database.scrollbarSections.getWidgetInfos().isEmpty())
    }

    @Test
    fun pinRequestGetsItsIdThroughThePicker() {
        var picked = 0
        component.widgetManager2.widgetPicker.pick(info, home, false, object : WidgetPicker.Listener {
            override fun onAppWidgetIdSelected(appWidgetId: Int) { picked = appWidgetId }
        }, Bundle())
        idle()
        allowBind()
        assertEquals(7, picked)
        assertEquals(7, homeWidget()!!.widgetId)
    }
}
