/*
 * Holds a search tile. It inflates the home_tile_search layout against the parent without
 * attaching it, and exposes the layout's secondary text view.
 */
package app.purchase

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent

class SearchTileView(component: AppComponent, listener: TileInteractionListener,
                     parent: ViewGroup) : TextViewHolder(
        component, listener, LayoutInflater.from(parent.context).inflate(R.layout.home_tile_search, parent, false)
){

    val secondaryText: TextView = itemView.findViewById(R.id.secondary_text_view)
}
