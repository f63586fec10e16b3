package common

import android.appwidget.AppWidgetProviderInfo
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.purchase.TileAdapter
import app.purchase.TileInteractionListener
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import kotlinx.coroutines.Job

/**
 * A row of the widget picker: the widget's label and its preview image (view type 16; 17 adds a
 * secondary icon and a content line).
 */
open class WidgetPreviewTile(host: AppComponent, listener: TileInteractionListener, view: View, setupListeners: Boolean) :
    TileAdapter.TileViewHolder(host, listener, view, setupListeners) {

    private val titleView: TextView = view.findViewById(R.id.header_text_view)
    private val iconView: ImageView = view.findViewById(R.id.icon_image_view)
    private var shown: AppWidgetProviderInfo? = null
    private var job: Job? = null

    /** The preview image, sized to the widget's height. */
    val previewView: View get() = iconView

    init {
        if (!setupListeners) {
            listener.attachClickListener(this, view)
        }
    }

    fun setPrimary(title: CharSequence?, icon: Drawable?) {
        titleView.text = title
        iconView.setImageDrawable(icon)
    }

    fun bindPrimary(title: CharSequence?, icon: Drawable?) = setPrimary(title, icon)

    /** True when the row already shows [info]; else it is cleared for it and a load goes on. */
    fun isShowing(info: AppWidgetProviderInfo): Boolean {
        if (shown == info) return true
        job?.cancel()
        shown = info
        setPrimary("", null)
        return false
    }

    /** Keeps the row's load, so that a new bind cancels it. */
    fun holdJob(job: Job) {
        this.job = job
    }
}
