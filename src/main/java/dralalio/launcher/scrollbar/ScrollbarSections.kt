/*
 * Builds the flat row list for a sectioned list, together with an index of sections for the
 * scrollbar. addItem appends each entry, and it first adds a header row and records a Section
 * whenever the entry's section differs from the previous one and is not a NoneItem.
 * getVisibleSections hides the index when the list is short.
 */
package dralalio.launcher.scrollbar

import app.purchase.ExtraEntry
import app.purchase.SectionHeaderRow
import app.purchase.logError
import dralalio.launcher.core.AppComponent

class ScrollbarSections(private val owner: AppComponent, val items: MutableList<ExtraEntry>) {

    /**
     * Adds headroom for header rows: capacity 10 reserves 40, and capacity 100 reserves 200.
     */
    constructor(owner: AppComponent, capacity: Int) : this(owner, ArrayList(capacity + Math.max(30, capacity)))

    companion object {

    }

    val sections = ArrayList<Section>(30)
    private var lastSection: ScrollbarItem? = null

    fun addHeader(item: ScrollbarItem) {
        // Index -1 marks a section that has no row position in items.
        sections.add(Section(item, -1))
    }

    class Section(val item: ScrollbarItem, val index: Int) {

        fun isHeader() = index == -1

        /**
         * Equality looks only at item and ignores index, so contains finds a section that was
         * already added.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Section) return false //instanceof handles null
            return item == other.item
        }

        override fun hashCode(): Int {
            return item.hashCode()
        }

        override fun toString(): String {
            return "BAnuyQWOdvc7clsK(PgLp2BSyfQ=$item)"
        }
    }

    fun addItem(entry: ExtraEntry) {
        val section = entry.section
        if ((lastSection == null || lastSection != section) && section !is NoneItem) {
            lastSection = section
            // With 4 rows already present, the index is 5, while the header lands at 4 and the
            // entry at 5, so the index points at the entry that follows the header.
            val newSection = Section(section, items.size + 1)
            // A section that reappears after a different one is logged and the call returns early.
            // The entry itself is not added, but lastSection has already moved to it.
            if (sections.contains(newSection)) {
                logError(IllegalStateException("Section $section already added. hsi: $entry, lastSection: $lastSection, lastHsi: ${items.last()} SectionsSize: ${sections.size}, hsiListSize: ${items.size}"))
                return
            }
            sections.add(newSection)
            items.add(SectionHeaderRow(owner, section))
        }
        items.add(entry)
    }

    /**
     * Fewer than 6 rows or fewer than 3 sections yields an empty list.
     */
    fun getVisibleSections(): List<Section> = if (items.size < 6 || sections.size < 3) {
        listOf()
    } else {
        sections
    }
}
