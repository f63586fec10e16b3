/*
 * Inflates the badged home tile layout for TextViewHolder and keeps a handle on its badge image.
 */
package app.purchase

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent

open class BadgedTileViewHolder(
    component: AppComponent,
    listener: TileInteractionListener,
    group: ViewGroup
) : TextViewHolder(
    component, listener,
    LayoutInflater.from(group.context).inflate(
        R.layout.home_tile_badged, group, false
    )
) {
    val badgeView = itemView.findViewById<ImageView>(R.id.badge)
}
