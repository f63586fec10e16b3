package app.purchase

import dralalio.launcher.core.AppComponent

/**
 * An item on the home list (a favourite or a most-used suggestion), shown as a badged app tile.
 */
class HomeInfoHsi(appComponent: AppComponent, private val hsiType: HsiType, private val position: Int, item: ItemInfo) :
    TextRowItem(appComponent, 21, item), HomeHsi {

    fun item(): ItemInfo = item

    override fun type(): HsiType = hsiType

    override fun position(): Int = position

    /** An app tile takes one cell of the grid. */
    override fun getSpanCount(): Int = 1

    override fun hasSameContent(other: ExtraEntry): Boolean =
        super.hasSameContent(other) && other is HomeInfoHsi && hsiType == other.hsiType && position == other.position

    override fun toString(): String = "$hsiType#$position(${item})"
}
