package dralalio.launcher.icon

import android.view.View
import app.purchase.TextViewHolder
import app.purchase.TileAdapter
import dralalio.launcher.core.AppComponent
import java.lang.ref.WeakReference
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CustomIconItem(
    n: AppComponent,
    private val repository: ItemScroller,
    val request: IconResource
) : app.purchase.ExtraEntry(n, 15) {

    private val subtitle : CharSequence by dralalio.launcher.util.LazyUtil.createLazy {
        dralalio.launcher.util.TextUtil.formatLabel(request.entryName, false)
    }

    override fun onBind(holder: TileAdapter.TileViewHolder) {
        require(holder is TextViewHolder)
        val cachedDrawable = repository.getCachedDrawable(request.resId)
        (holder as app.purchase.TextViewHolder).run {
            labelView.text = subtitle
            // A cached drawable is applied synchronously and no load is started.
            if(applyCachedIcon(cachedDrawable)) return
            // A weak reference keeps a recycled or detached holder from being held alive by the
            // running load.
            val ref = WeakReference(this)
            setJob(scope.launch {
                val drawable = repository.loadDrawable(request.resId)
                // The job may have been cancelled by a later rebind while loading, so a stale icon
                // must not overwrite the holder's current item.
                if(drawable != null && isActive) {
                    ref.get()?.setIconDrawable(drawable)
                }
            })
        }
    }

    override fun onViewBound(holder: TileAdapter.TileViewHolder, view: View) {
        super.onViewBound(holder, view)
        repository.setCustomIcon(request)
    }
}
