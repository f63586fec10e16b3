package dralalio.launcher.widget

import android.appwidget.AppWidgetProviderInfo
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.util.EntityException
import kotlin.math.roundToInt

object WidgetEntityFactory {
    private fun createEntity(cmp: LauncherComponent, providerInfo: AppWidgetProviderInfo,
          type: Int, widgetId: Int) : WidgetInfo {
        val c = cmp.context
        // A provider without a component name cannot be stored, so creation fails.
        val e = providerInfo.provider ?: throw EntityException("provider null")
        val t = cmp.cacheStore.format(providerInfo.loadLabel(c.packageManager), providerInfo.profile)
        val n = e.packageName
        val cn = e.className
        val p = cmp.cacheStore.profileId(providerInfo.profile)
        val s = providerInfo.minHeight
        // The minimum height in px, stored in dp and rounded to the nearest whole number.
        val minheight = (s / c.resources.displayMetrics.density).roundToInt()
        val traceData = t
        return WidgetInfo(0, n, cn, p, System.currentTimeMillis(), type, t, traceData, 100, minheight, widgetId, 0)
    }

    fun addWidget(cmp: LauncherComponent, providerInfo: AppWidgetProviderInfo,
                  type: Int, widgetId: Int) : WidgetTile {
        val entity = createEntity(cmp, providerInfo, type, widgetId)
        val wm = cmp.database.scrollbarSections
        wm.addWidget(entity)
        // The position is looked up after insertion; if none is found the entity was not stored
        // and adding fails.
        val idx = wm.findWidgetPosition(entity.providerInfo) ?: throw EntityException("no id allocated")
        entity.modifyMode(idx)
        return WidgetTile(cmp, entity)
    }
}
