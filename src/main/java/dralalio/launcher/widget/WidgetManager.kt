package dralalio.launcher.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import app.purchase.model
import dralalio.launcher.core.AppComponent
import dralalio.launcher.ui.BaseLauncherActivity
import java.lang.ref.WeakReference

/**
 * Owns the app's widget host: adds widgets to home (through [widgetPicker]), hands their views to
 * the widget tiles and removes them.
 */
class WidgetManager private constructor(private val app: AppComponent) {

    val host = LauncherAppWidgetHost(app)
    val widgetPicker = WidgetPicker(app, this)
    private val appWidgetManager = AppWidgetManager.getInstance(app.context)
    private val tiles = HashMap<Int, WeakReference<HomeTileWidget>>()

    init {
        host.setListenRequested(true)
    }

    /** The widget picker's row was chosen: get an id for the provider and put the widget on home. */
    fun startAddWidget(info: AppWidgetProviderInfo) {
        forEachActivity { reference ->
            reference.get()?.let { widgetPicker.pick(info, it, false, null, null) }
        }
    }

    /** Stores the bound widget and shows it on home, in place of the one there before. */
    internal fun addToHome(info: AppWidgetProviderInfo, appWidgetId: Int): WidgetTile {
        val tile = WidgetEntityFactory.addWidget(app, info, WidgetTile.MODE_ON_LAUNCHER, appWidgetId)
        app.model().addItem(tile)
        app.feedManager.widgetFeed.setItem(tile)
        return tile
    }

    /** The widget's view for the tile: a placeholder while the host isn't listening, null if the widget is gone. */
    fun obtainWidgetView(tile: WidgetTile, holder: HomeTileWidget): LauncherAppWidgetHostView? {
        val info = appWidgetManager.getAppWidgetInfo(tile.widgetId) ?: return null
        tile.applyProviderInfo(info)
        tiles[tile.widgetId] = WeakReference(holder)
        return host.createWidgetView(app.context, tile.widgetId, info)
    }

    fun onListeningStarted(appWidgetId: Int) {
        tiles[appWidgetId]?.get()?.refresh()
    }

    /** Frees the widget's id and deletes its row; null does nothing. */
    fun releaseWidget(tile: WidgetTile?) {
        tile ?: return
        host.deleteAppWidgetId(tile.widgetId)
        tiles.remove(tile.widgetId)
        app.database.scrollbarSections.removeWidgetAt(tile.itemModel.id)
        app.model().removeItem(tile.itemModel)
    }

    /** Runs the action on the launcher's activities. */
    fun forEachActivity(action: (WeakReference<BaseLauncherActivity>) -> Unit) {
        app.permissionChecks.forEachActivity(action)
    }

    companion object {
        fun of(app: AppComponent) = WidgetManager(app)
    }
}
