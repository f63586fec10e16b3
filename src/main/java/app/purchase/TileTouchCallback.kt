package app.purchase

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Drag and swipe of tiles in a tile list: a drag moves a tile when the list lets it swap.
 */
class TileTouchCallback(dragDirs: Int, swipeDirs: Int, private val adapter: TileAdapter) :
    ItemTouchHelper.SimpleCallback(dragDirs, swipeDirs) {

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        val holder = viewHolder as? TileAdapter.TileViewHolder ?: return false
        val from = holder.bindingAdapterPosition
        val to = target.bindingAdapterPosition
        if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION || !adapter.canSwap(from, to)) return false
        adapter.onTileMoved(holder, to)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
}
