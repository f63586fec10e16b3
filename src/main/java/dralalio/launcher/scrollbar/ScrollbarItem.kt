/*
 * Base for labelled scrollbar items. Items sort by their SectionType declaration order, so a
 * FAVORITES item sorts before an ALPHABET one.
 */
package dralalio.launcher.scrollbar

abstract class ScrollbarItem(val type: SectionType) : Comparable<ScrollbarItem> {

	companion object {

		var none: NoneItem = NoneItem()
			private set
	}

	abstract val label: CharSequence
	abstract val id: Long

	override fun toString(): String = label.toString()

	override fun compareTo(other: ScrollbarItem): Int = type.ordinal - other.type.ordinal
}
