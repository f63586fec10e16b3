package dralalio.launcher.widget

import android.appwidget.AppWidgetProviderInfo
import android.view.View
import dralalio.launcher.core.AppComponent
import androidx.core.view.updateLayoutParams
import app.purchase.ExtraEntry
import app.purchase.TileAdapter
import common.WidgetPreviewTile
import java.lang.ref.WeakReference
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WidgetSecondaryPreviewHsi(
    launcher: AppComponent,
    private val heightBounds: PreviewHeightBounds,
    private val providerInfo: AppWidgetProviderInfo
) : ExtraEntry(launcher, 16) {
    override fun bind(holder: TileAdapter.TileViewHolder) {
        // Binding only works for WidgetPreviewTile holders; any other holder type fails here with
        // IllegalArgumentException.
        require(holder is WidgetPreviewTile)

        val height = providerInfo.minHeight.toFloat()
        // Height-to-width ratio; the max with 1 keeps a zero minWidth from dividing by zero.
        val wFactor = height / max(providerInfo.minWidth.toFloat(), 1f)
        // Half the scaled height, enlarged by the ratio for tall widgets, then clamped between the
        // preview height bounds.
        holder.minHeight.updateLayoutParams { this.height = (height * 0.5 * max(1f, wFactor)).toInt()
            .coerceIn(heightBounds.minHeight, heightBounds.maxHeight) }

        if (holder.isShowing(providerInfo)) {
            return
        }

        // The load may finish after the holder is recycled or released, so only a weak reference
        // is kept.
        val ref = WeakReference(holder)
        holder.holdJob(appComponent.launch {
            // Label and preview image loading hit the package manager, so they run on the IO
            // dispatcher.
            val result = withContext(Dispatchers.IO) {
                val t = appComponent.cacheStore
                val l = providerInfo
                val c = context
                val pm = c.packageManager
                val l1 = l.loadLabel(pm)
                val l0 = l.profile
                val l2 = t.format(l1, l0)
                val l3 = l.loadPreviewImage(c, 0)
                // Falls back to the provider icon when the widget has no preview image.
                val l4 = l3 ?: l.loadIcon(c, 0)
                return@withContext Pair(l2, l4)
            }
            // A job cancelled while loading skips the update.
            if (isActive) {
                (ref.get() as? WidgetPreviewTile)?.setPrimary(result.first, result.second)
            }
        })
    }

    override fun onClick(
        holder: TileAdapter.TileViewHolder,
        view: View
    ) {
        appComponent.widgetManager2.startAddWidget(providerInfo)
    }

    companion object
}
