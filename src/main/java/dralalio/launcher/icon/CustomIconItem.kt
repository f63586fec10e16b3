/*
 * Shows one custom icon as a tile: the title is the formatted entry name, and the icon comes from
 * the repository's cache or else from a coroutine load. A click hands the resource back to the
 * repository.
 */
package dralalio.launcher.icon

import android.view.View
import app.purchase.TextViewHolder
import app.purchase.TileAdapter
import dralalio.launcher.core.AppComponent
import dralalio.launcher.util.LauncherUtil
import java.lang.ref.WeakReference
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CustomIconItem(
    n: AppComponent,
    private val repository: ItemScroller,
    val request: IconResource
) : app.purchase.ExtraEntry(n, 15) {

    private val subtitle : CharSequence by LauncherUtil.createLazy {
        dralalio.launcher.util.TextUtil.formatLabel(request.entryName, false)
    }

    override fun bind(holder: TileAdapter.TileViewHolder) {
        require(holder is TextViewHolder)
        val cachedDrawable = repository.getCachedDrawable(request.resId)
        (holder as app.purchase.TextViewHolder).run {
            titleView.text = subtitle
            // If setting the cached drawable returns true, bind ends here and no load is started.
            if(setIconDrawable(cachedDrawable)) return
            // The load captures the holder only weakly, so a discarded holder can still be
            // garbage-collected.
            val ref = WeakReference(this)
            replaceJob(appComponent.launch {
                val drawable = repository.loadDrawable(request.resId)
                // Skips the update when the load finished after its job was cancelled.
                if(drawable != null && isActive) {
                    ref.get()?.setIconDrawable(drawable)
                }
            })
        }
    }

    override fun onClick(holder: TileAdapter.TileViewHolder, view: View) {
        repository.setCustomIcon(request)
    }
}
