package dralalio.launcher.widget

import android.app.Activity
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.purchase.ActionsDialogModel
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Adding a widget from the picker, keeping it over a restart and removing it from its popup. */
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
        shadowOf(component.widgetManager.host).setAppWidgetIdToAllocate(7)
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

    private fun homeWidget() = component.feedManager.widgetFeed.item as WidgetTile?

    /** The home list laid out in a phone-sized window. */
    private fun layOut(): RecyclerView = home.recyclerView.apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
        idle()
    }

    /** The app widget views that the home list shows. */
    private fun widgetViews(): List<AppWidgetHostView> = layOut().let { list ->
        (0 until list.childCount).mapNotNull { list.getChildAt(it) as? ViewGroup }
            .flatMap { tile -> (0 until tile.childCount).mapNotNull { tile.getChildAt(it) as? AppWidgetHostView } }
    }

    private fun find(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text && view.isShown -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun widgetsCommandAddsAWidgetKeptAfterARestartAndRemovedFromItsPopup() {
        // "/widgets" typed in the home search opens the picker, which lists the provider.
        assertTrue(component.settings.showSearch())
        idle()
        home.findViewById<EditText>(R.id.toolbar_text).setText("/widgets")
        idle()
        assertTrue(component.settings.screen is WidgetsScreen)
        assertTrue(idleUntil { find(layOut(), "Clock") != null })
        var tile = find(home.recyclerView, "Clock")!!
        while (tile.parent !is RecyclerView) tile = tile.parent as View
        tile.performClick()
        idle()
        allowBind()
        home.onBackPressed()
        idle()
        assertEquals(listOf(7), widgetViews().map { it.appWidgetId })
        assertEquals(7, component.database.scrollbarSections.getWidgetInfos().single().widgetId)

        // A restart: the stored row comes back as the widget on home.
        home.finish()
        (home.application as LauncherApplication).onTerminate()
        home = launchHome().get()
        idle()
        assertTrue(idleUntil { widgetViews().map { it.appWidgetId } == listOf(7) })

        // Long press on the widget: its popup's remove entry asks, and OK takes it off home.
        var widgetTile: View = widgetViews().single()
        while (widgetTile.parent !is RecyclerView) widgetTile = widgetTile.parent as View
        assertTrue(widgetTile.performLongClick())
        assertTrue(idleUntil { component.dialogManager.currentDialog is ActionsDialogModel })
        idle()
        var remove = find(home.dialogRoot, home.getString(R.string.action_remove))!!
        while (remove.parent !is RecyclerView) remove = remove.parent as View
        remove.performClick()
        // The dialog waits for the widget's icon, which is made on a background thread.
        assertTrue(idleUntil { home.dialogRoot.findViewById<View>(R.id.button_positive) != null })
        home.dialogRoot.findViewById<View>(R.id.button_positive).performClick()
        idle()
        assertTrue(widgetViews().isEmpty())
        assertTrue(component.database.scrollbarSections.getWidgetInfos().isEmpty())
        assertNull(homeWidget())
    }

    @Test
    fun pinRequestGetsItsIdThroughThePicker() {
        var picked = 0
        component.widgetManager.widgetPicker.pick(info, home, false, object : WidgetPicker.Listener {
            override fun onAppWidgetIdSelected(appWidgetId: Int) { picked = appWidgetId }
        }, Bundle())
        idle()
        allowBind()
        assertEquals(7, picked)
        assertEquals(7, homeWidget()!!.widgetId)
    }
}
