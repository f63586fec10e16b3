package app.purchase

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * What a tile view holder reaches of its list: click wiring, selection and the row it shows.
 */
interface TileInteractionListener {
    fun attachClickListener(viewHolder: TileAdapter.TileViewHolder, view: View)

    fun attachLongClickListener(viewHolder: TileAdapter.TileViewHolder, view: View)

    fun setItemSelected(holder: TileAdapter.TileViewHolder, selected: Boolean)

    fun tileFor(holder: RecyclerView.ViewHolder): ExtraEntry?
}

/**
 * Drag and move hooks of a tile list.
 */
interface TileStateListener {
    fun canDrag(item: ExtraEntry): Boolean

    fun onTileMoved(holder: TileAdapter.TileViewHolder, newPosition: Int)

    fun canSwap(oldPosition: Int, newPosition: Int): Boolean

    fun onItemRemoved(holder: TileAdapter.TileViewHolder)

    fun onItemAdded(holder: TileAdapter.TileViewHolder)
}
