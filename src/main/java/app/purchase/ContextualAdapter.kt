/*
 * Shows tiles in a RecyclerView by merging two tile lists into a SortedList that keeps them
 * ordered and reports each change back to the adapter. setUpdatedItems stores the new list and
 * calls rebuildItems, which hands the merged list to replaceAll. The SortedList callback then
 * turns the resulting inserts, removals, moves and changes into notifyItem calls. Binding, view
 * types and the item count all read from the SortedList by position. Click handlers look the tile
 * up by the holder's position at click time. Dragging and dropping are always refused, and several
 * listener hooks do nothing.
 */
package app.purchase

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import app.purchase.TileAdapter.TileViewHolder
import dralalio.launcher.core.AppComponent
import java.util.Collections

/**
 * RecyclerView adapter that keeps its tiles in a [SortedList].
 */

@Suppress("unused_parameter")
class ContextualAdapter(
        private val appComponent: AppComponent,
        private var items: List<Tile>
) : RecyclerView.Adapter<TileViewHolder>(), ItemChangeListener, TileInteractionListener {

    fun hasItems(): Boolean {
        return !updatedItems.isEmpty()
    }

    @Suppress("unused")
    fun onItemsChanged() {
        /* no-op */
    }

    /**
     * Merges updatedItems and then items, although the SortedList reorders them anyway; with 2
     * updated and 3 other tiles the merged list holds 5. When both lists are empty, a single
     * PlaceholderTile is shown instead of no tiles.
     */
    private fun rebuildItems() {
        val totalCount = updatedItems.size + items.size
        val toSet: List<Tile> = if (totalCount == 0) {
            Collections.singletonList<Tile>(PlaceholderTile(appComponent))
        } else {
            ArrayList<Tile>(totalCount).apply {
                addAll(updatedItems)
                addAll(items)
            }
        }
        // replaceAll sorts the new list, matches it against the current tiles with areItemsTheSame
        // and areContentsTheSame, and reports only the differing ranges through the callback.
        sortedTiles.replaceAll(toSet)
    }

    override fun setClickListener(holder: TileViewHolder, view: View) {
        view.setOnClickListener { v: View ->
            val tile = getItemForHolder(holder)
            tile?.onClick(holder, v)
        }
    }

    fun addItem(tile: Tile) {
        sortedTiles.add(tile)
    }

    override fun onBindViewHolder(holder: TileViewHolder, position: Int) {
        sortedTiles.get(position).bindTo(holder)
    }

    override fun onItemAdded(to: TileViewHolder) {
        // no-op
    }

    override fun onItemMoved(to: TileViewHolder, animPos: Int) {
        // -1 is RecyclerView.NO_POSITION, returned while the holder has no adapter position; such
        // a holder is skipped.
        val index = to.bindingAdapterPosition
        if (index != -1) sortedTiles.get(index)?.onMoved(index, animPos)
    }

    override fun onItemRemoved(to: TileViewHolder) {
        // no-op
    }

    override fun setItemSelected(holder: TileViewHolder, selected: Boolean) {
        // no-op
    }

    override fun canDropItem(to: Tile): Boolean {
        return false
    }

    override fun canMoveItem(from: Int, to: Int): Boolean {
        return false
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TileViewHolder {
        return TileViews.createViewHolder(appComponent, this, parent, viewType)
    }

    fun setUpdatedItems(items: List<Tile>) {
        this.updatedItems = items
        rebuildItems()
    }

    override fun setLongClickListener(holder: TileViewHolder, view: View) {
        view.setOnLongClickListener { v: View ->
            val index = holder.bindingAdapterPosition
            if (index != -1) {
                sortedTiles.get(index).onLongClick(holder, v)
            } else false
        }
    }

    override fun onHolderRecycled(holder: RecyclerView.ViewHolder) {
        // no-op
    }

    override fun getItemCount(): Int {
        return sortedTiles.size()
    }

    override fun getItemViewType(position: Int): Int {
        return sortedTiles.get(position).viewType()
    }

    override fun getItemForHolder(holder: RecyclerView.ViewHolder): Tile? {
        val index = holder.bindingAdapterPosition
        // -1 means the holder has no position, and the upper bound stops get from reading past the
        // end of the list.
        return if (index != -1 && index < sortedTiles.size()) sortedTiles.get(index) else null
    }

    override fun attachClickListener(viewHolder: TileViewHolder, view: View) = setClickListener(viewHolder, view)

    override fun attachLongClickListener(viewHolder: TileViewHolder, view: View) = setLongClickListener(viewHolder, view)

    override fun tileFor(holder: RecyclerView.ViewHolder): Tile? = getItemForHolder(holder)

    /**
     * Property initializers and init blocks run in declaration order. updatedItems and sortedTiles must
     * stay above the init block, because rebuildItems reads both.
     */
    private var updatedItems: List<Tile> = ListDefaults.initialItems()
    private val sortedTiles = SortedList(
            Tile::class.java,
            object : SortedList.Callback<Tile>() {
                override fun compare(
                        tile: Tile,
                        other: Tile
                ): Int {
                    // Both tiles must be IndexedSource, or require throws
                    // IllegalArgumentException. Tiles order by the ordinal of item, then by count:
                    // with equal ordinals and counts 5 and 3 the result is 2, so the first tile
                    // sorts after the second.
                    require(tile is IndexedSource && other is IndexedSource)
                    val i = tile.item.ordinal - other.item.ordinal
                    return if (i == 0) tile.count - other.count else i
                }

                override fun onInserted(
                        position: Int,
                        count: Int
                ) {
                    notifyItemRangeInserted(position, count)
                }

                override fun areItemsTheSame(tile: Tile, other: Tile): Boolean {
                    return tile.isSameItem(other)
                }

                override fun onRemoved(
                        position: Int,
                        count: Int
                ) {
                    notifyItemRangeRemoved(position, count)
                }

                override fun onMoved(
                        fromPos: Int,
                        toPos: Int
                ) {
                    notifyItemMoved(fromPos, toPos)
                }

                override fun onChanged(
                        position: Int,
                        count: Int
                ) {
                    notifyItemRangeChanged(position, count)
                }

                override fun areContentsTheSame(tile: Tile, other: Tile): Boolean {
                    return tile.isSameContent(other)
                }
            })

    init {
        rebuildItems()
    }
}

private typealias TileViews = TileAdapter

/**
 * Gives updatedItems its starting value, so the first rebuild shows only the constructor's items,
 * or the placeholder when those are empty too.
 */
private object ListDefaults {
    fun initialItems(): List<Tile> = emptyList()
}

private fun Tile.bindTo(holder: TileViewHolder) = bind(holder)

private fun Tile.viewType() = viewType

private fun Tile.isSameContent(other: Tile) = hasSameContent(other)
