/*
 * Represents an alphabet section keyed by the first character of the given sequence, or the null
 * character if it has none. That character drives the id, label, text, equality, hashing and
 * ordering.
 */
package dralalio.launcher.scrollbar

import app.purchase.Clock
import app.purchase.StringUtils

class LetterItem(sequence: CharSequence) : ScrollbarItem(SectionType.ALPHABET) {

    private val letter = StringUtils.firstCharOrNull(sequence) ?: '\u0000'

    override val id: Long
        get() = Clock.idFromInt(letter.code)

    private val letterText = letter.toString()

    override val label: CharSequence
        get() = letterText
    val text: String
        get() = letterText

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LetterItem) return false
        return letter == other.letter
    }

    override fun hashCode() = type.hashCode() * 31 + letter.hashCode()

    override fun compareTo(other: ScrollbarItem): Int {
        val superCompare = super.compareTo(other)
        if (superCompare != 0) {
            return superCompare
        }
        // When the base comparison ties, both items must be LetterItem, or require throws
        // IllegalArgumentException; ties are then ordered by character.
        require(other is LetterItem)
        return this.letter.compareTo(other.letter)
    }
}
