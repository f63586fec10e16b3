package app.purchase

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.purchase.TileAdapter.TileViewHolder

/**
 * What a contextual tile list's holders report: clicks, moves and recycling of its rows.
 */
interface ItemChangeListener {
    fun setClickListener(holder: TileViewHolder, view: View)
    fun setLongClickListener(holder: TileViewHolder, view: View)
    fun onItemAdded(to: TileViewHolder)
    fun onItemMoved(to: TileViewHolder, animPos: Int)
    fun onItemRemoved(to: TileViewHolder)
    fun canDropItem(to: Tile): Boolean
    fun canMoveItem(from: Int, to: Int): Boolean
    fun onHolderRecycled(holder: RecyclerView.ViewHolder)
    fun getItemForHolder(holder: RecyclerView.ViewHolder): Tile?
}
