/*
 * Turns an AppWidgetProviderInfo into a stored WidgetInfo and a WidgetTile. addWidget builds the
 * entity with row id 0, inserts it, reads the row id back, assigns it, and then wraps the entity
 * in a tile. A null provider or a failed lookup throws EntityException.
 */
package dralalio.launcher.widget

import android.appwidget.AppWidgetProviderInfo
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.util.EntityException
import kotlin.math.roundToInt

object WidgetEntityFactory {
    private fun createEntity(cmp: LauncherComponent, providerInfo: AppWidgetProviderInfo,
          type: Int, widgetId: Int) : WidgetInfo {
        val context = cmp.context
        val provider = providerInfo.provider ?: throw EntityException("provider null")
        val label = cmp.cacheStore.format(providerInfo.loadLabel(context.packageManager), providerInfo.profile)
        val packageName = provider.packageName
        val className = provider.className
        val userSerial = cmp.cacheStore.profileId(providerInfo.profile)
        // minHeight is in pixels; for example, 220 px at density 2.75 gives 80 dp.
        val minHeightPx = providerInfo.minHeight
        // The minimum height in px, stored in dp and rounded to the nearest whole number.
        val minHeightDp = (minHeightPx / context.resources.displayMetrics.density).roundToInt()
        return WidgetInfo(0, packageName, className, userSerial, System.currentTimeMillis(), type, label, label, 100, minHeightDp, widgetId, 0)
    }

    fun addWidget(cmp: LauncherComponent, providerInfo: AppWidgetProviderInfo,
                  type: Int, widgetId: Int) : WidgetTile {
        val entity = createEntity(cmp, providerInfo, type, widgetId)
        val widgetDao = cmp.database.scrollbarSections
        widgetDao.addWidget(entity)
        // The row id is looked up by entity.providerInfo after the insert, because the entity
        // built above does not carry it.
        val rowId = widgetDao.findWidgetPosition(entity.providerInfo) ?: throw EntityException("no id allocated")
        entity.assignRowId(rowId)
        return WidgetTile(cmp, entity)
    }
}
