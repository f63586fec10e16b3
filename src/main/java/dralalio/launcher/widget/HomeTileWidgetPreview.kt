/*
 * A preview tile for a home widget, inflated from its own layout, that adds a secondary icon and
 * content text to the title and icon handled by WidgetPreviewTile. bind fills all four, and clear
 * empties them.
 */
package dralalio.launcher.widget

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.purchase.TileInteractionListener
import common.WidgetPreviewTile
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent

class HomeTileWidgetPreview(component: AppComponent, listener: TileInteractionListener, group: ViewGroup) :
    WidgetPreviewTile(component, listener, LayoutInflater.from(group.context).inflate(R.layout.home_tile_widget_preview_primary, group, false), false
) {
    private val secondaryIconView = itemView.findViewById<ImageView>(R.id.secondary_icon_image_view)
    private val contentTextView = itemView.findViewById<TextView>(R.id.content_text_view)

    fun bind(title: CharSequence?, content: CharSequence?, icon: Drawable?, secondaryIcon: Drawable?) {
        secondaryIconView.setImageDrawable(secondaryIcon)
        contentTextView.text = content
        super.setPrimary(title, icon)
    }

    /**
     * Resets to an empty title and null icons so a reused holder shows nothing stale.
     */
    fun clear() {
        secondaryIconView.setImageDrawable(null)
        contentTextView.text = ""
        super.bindPrimary("", null)
    }
}
