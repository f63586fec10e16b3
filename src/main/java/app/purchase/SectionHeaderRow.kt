/*
 * Shows a scrollbar item's label as a section header row. It passes 8 and the item id to
 * ExtraEntry, returns the item as its own section, and counts two rows as the same content only
 * when they are equal.
 */
package app.purchase

import android.view.View
import dralalio.launcher.core.AppComponent
import dralalio.launcher.scrollbar.ScrollbarItem

class SectionHeaderRow(
    appComponent: AppComponent,
    override val item: ScrollbarItem,
) : ExtraEntry(appComponent, 8, item.id) {
    override fun hasSameContent(other: ExtraEntry): Boolean = equals(other)

    /** The row's scrollbar section is its own item. */
    override val section: ScrollbarItem
        get() = item

    override fun bind(holder: TileAdapter.TileViewHolder) {
        // This throws IllegalArgumentException for any other holder type.
        require(holder is TileAdapter.HeaderViewHolder)
        holder.headerTextView.text = item.label
        holder.headerTextView.visibility = View.VISIBLE
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SectionHeaderRow) return false
        // Two rows are equal only if the ExtraEntry fields match and the items are equal. hashCode
        // uses just the item, which keeps equal rows hashing alike.
        if (!super.equals(other)) return false

        return item == other.item
    }

    override fun hashCode() = item.hashCode()
}
