package dralalio.launcher.widget

import android.appwidget.AppWidgetManager
import app.purchase.ExtraEntry
import app.purchase.ItemOrigin
import app.purchase.Section
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent

/**
 * The widget picker: a preview row for each installed widget provider, by label; choosing one adds
 * the widget to home.
 */
class WidgetsScreen(launcher: AppComponent, parent: Section?) :
    Section(launcher, ItemOrigin.WIDGET_PREVIEW_SECONDARY, parent = parent) {

    override fun onShow() {
        val resources = context.resources
        val bounds = ItemScroller(
            resources.getDimensionPixelSize(R.dimen.widget_min_resize_height),
            resources.getDimensionPixelSize(R.dimen.widget_max_resize_height)
        )
        val pm = context.packageManager
        val rows: MutableList<ExtraEntry> = AppWidgetManager.getInstance(context).installedProviders
            .sortedBy { it.loadLabel(pm).lowercase() }
            .mapTo(ArrayList()) { WidgetSecondaryPreviewHsi(launcher, bounds, it) }
        setHsiList(rows)
        super.onShow()
    }
}
