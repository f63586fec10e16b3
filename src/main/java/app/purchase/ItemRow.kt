package app.purchase

import android.view.View
import dralalio.launcher.core.AppComponent
import dralalio.launcher.scrollbar.ScrollbarItem

/**
 * A row of a picker (SelectableItemsScreen): the item with a check box, or a radio button when
 * only one item may be chosen; a tap selects or deselects it.
 */
class ItemRow(
    appComponent: AppComponent,
    item: ActionItem,
    private val screen: SelectableItemsScreen,
    private val selected: Boolean,
    stableId: Long = Clock.firstFlaggedId(item),
    private val rowSection: ScrollbarItem = item.sortKey,
    singleSelect: Boolean,
    val reorderable: Boolean
) : TextRowItem(appComponent, if (singleSelect) 11 else 10, item, stableId = stableId) {

    override val section: ScrollbarItem
        get() = rowSection

    override fun bind(holder: TileAdapter.TileViewHolder) {
        super.bind(holder)
        (holder as? TileAdapter.CompoundButtonTileViewHolder)?.toggle?.isChecked = selected
    }

    override fun onClick(holder: TileAdapter.TileViewHolder, view: View) {
        screen.setItemSelected(item, !selected)
    }

    override fun hasSameContent(other: ExtraEntry): Boolean =
        super.hasSameContent(other) && other is ItemRow && other.selected == selected
}

/** Stable ids of picker rows: an item's raw id with the second flag, apart from its plain row's id. */
object ItemIds {
    fun stableId(item: ItemInfo): Long = Clock.secondFlaggedId(item)
}
