package app.purchase

import android.content.Context
import android.view.View
import dralalio.launcher.core.AppComponent
import dralalio.launcher.scrollbar.NoneItem
import dralalio.launcher.scrollbar.ScrollbarItem

/**
 * One row of a tile list (home, all apps, search, pickers, the actions popup). [viewType] picks
 * the view holder in TileAdapter.createViewHolder; [stableId] is the adapter's stable id.
 * Tile is the same base under another name.
 */
open class ExtraEntry(
    val appComponent: AppComponent,
    val viewType: Int,
    val stableId: Long = Clock.nextOffsetId()
) {
    /** Bit 4: the tile can be selected by a long press (TileAdapter.setItemSelected). */
    open var flags: Int = 0

    val context: Context
        get() = appComponent.context

    /** The model behind the row, if any. */
    open val item: Any?
        get() = null

    /** Scrollbar section of the row; rows in NONE get no header. */
    open val section: ScrollbarItem
        get() = NO_SECTION

    open val isVisible: Boolean
        get() = true

    open fun bind(holder: TileAdapter.TileViewHolder) {}

    open fun onClick(holder: TileAdapter.TileViewHolder, view: View) {}

    open fun onLongClick(holder: TileAdapter.TileViewHolder, view: View): Boolean = false

    open fun onMoved(from: Int, to: Int) {}

    open fun onScrolled(dx: Int, dy: Int) {}

    /** The scroller chose section [item]: a row of that section is redrawn. */
    fun notifyItemChanged(item: ScrollbarItem) {
        if (section == item) appComponent.settings.adapter.notifyTileChanged(this, true)
    }

    /** Columns the row takes in the home grid; 0 takes the whole row. */
    open fun getSpanCount(): Int = 0

    open fun setHideLabel(hide: Boolean) {}

    /** Same row (DiffUtil.areItemsTheSame). */
    open fun isSameItem(other: ExtraEntry): Boolean =
        javaClass == other.javaClass && stableId == other.stableId

    /** Same content (DiffUtil.areContentsTheSame). */
    open fun hasSameContent(other: ExtraEntry): Boolean = this == other

    override fun equals(other: Any?): Boolean =
        this === other || (other is ExtraEntry && javaClass == other.javaClass &&
                viewType == other.viewType && stableId == other.stableId)

    override fun hashCode(): Int = stableId.hashCode()

    private companion object {
        val NO_SECTION = NoneItem()
    }
}

typealias Tile = ExtraEntry
