package dralalio.launcher.widget

import android.appwidget.AppWidgetProviderInfo
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.util.EntityException
import common.LabelConverter
import kotlin.math.roundToInt

object WidgetEntityFactory {
    private fun createEntity(cmp: LauncherComponent, w: LabelConverter, providerInfo: AppWidgetProviderInfo,
          type: Int) : WidgetInfo {
        val c = cmp.context
        // A provider without a component name cannot be stored, so creation fails.
        val e = providerInfo.provider ?: throw EntityException("provider null")
        val t = cmp.cacheStore.format(providerInfo.loadLabel(c.packageManager), providerInfo.profile)
        val n = e.packageName
        val cn = e.className
        val p = cmp.cacheStore.profileId(providerInfo.profile)
        val s = providerInfo.minHeight
        val wm = cmp.widgetManager
        val cs = wm.convert(s)
        // Converted minimum height divided by the manager's spanX, rounded to the nearest whole
        // number.
        val minheight = (cs / wm.spanX).roundToInt()
        val traceData = w.convert(t)
        return WidgetInfo(0, n, cn, p, System.currentTimeMillis(), type, t, traceData, 100, minheight, 0, 0)
    }

    fun addWidget(cmp: LauncherComponent, w: LabelConverter, providerInfo: AppWidgetProviderInfo,
                  type: Int) : WidgetTile {
        val entity = createEntity(cmp, w, providerInfo, type)
        val wm = cmp.database.widgetRepository
        wm.addWidget(entity)
        // The position is looked up after insertion; if none is found the entity was not stored
        // and adding fails.
        val idx = wm.findWidgetPosition(entity.providerInfo) ?: throw EntityException("no id allocated")
        entity.modifyMode(idx)
        return WidgetTile(cmp, entity)
    }
}
