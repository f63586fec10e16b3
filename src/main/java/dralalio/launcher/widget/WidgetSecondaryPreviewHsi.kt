/*
 * Lists one widget provider as a preview entry. bind sizes the preview from the provider's minimum
 * dimensions. Unless the tile already shows this provider, bind then loads the label and preview
 * image on the IO dispatcher, applies them to the tile, and hands the job to the holder. A click
 * starts adding the provider's widget.
 */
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
    private val heightBounds: ItemScroller,
    private val providerInfo: AppWidgetProviderInfo
) : ExtraEntry(launcher, 16) {
    override fun bind(holder: TileAdapter.TileViewHolder) {
        require(holder is WidgetPreviewTile)

        // For example, minHeight 400 and minWidth 200 give a ratio of 2 and a height of 400 before
        // clamping. minHeight 200 and minWidth 400 give a ratio of 0.5, raised to 1, so the height
        // is 100. The width is floored at 1 to avoid dividing by zero.
        val height = providerInfo.minHeight.toFloat()
        val heightToWidth = height / max(providerInfo.minWidth.toFloat(), 1f)
        // Half the scaled height, enlarged by the ratio for tall widgets, then clamped between the
        // preview height bounds.
        holder.previewView.updateLayoutParams { this.height = (height * 0.5 * max(1f, heightToWidth)).toInt()
            .coerceIn(heightBounds.minHeight, heightBounds.maxHeight) }

        if (holder.isShowing(providerInfo)) {
            return
        }

        // The holder is held weakly so a pending load does not keep the tile alive. A missing
        // preview image falls back to the icon.
        val ref = WeakReference(holder)
        holder.holdJob(appComponent.launch {
            val result = withContext(Dispatchers.IO) {
                val cacheStore = appComponent.cacheStore
                val info = providerInfo
                val ctx = context
                val pm = ctx.packageManager
                val rawLabel = info.loadLabel(pm)
                val profile = info.profile
                val label = cacheStore.format(rawLabel, profile)
                val previewImage = info.loadPreviewImage(ctx, 0)
                val image = previewImage ?: info.loadIcon(ctx, 0)
                return@withContext Pair(label, image)
            }
            if (isActive) {
                (ref.get() as? WidgetPreviewTile)?.setPrimary(result.first, result.second)
            }
        })
    }

    override fun onClick(
        holder: TileAdapter.TileViewHolder,
        view: View
    ) {
        appComponent.widgetManager.startAddWidget(providerInfo)
    }

    companion object
}
