/*
 * Represents the scrollbar's empty section with a fixed id and label; all instances are equal to
 * one another.
 */
package dralalio.launcher.scrollbar

class NoneItem : ScrollbarItem(SectionType.NONE) {
    override val id: Long = 0x600000000
    override val label = "NONE"
    override fun equals(other: Any?) = this === other || other is NoneItem
    override fun hashCode() = id.hashCode()
}
