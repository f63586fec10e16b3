package app.purchase

import java.text.Normalizer

/**
 * Letters of the alphabet scrollbar.
 */
object StringUtils {

    /**
     * Pref GROUP_SIMILAR_LETTERS (BooleanPreference): accented letters share their base letter's
     * section. Set by ScrollbarPresenter.
     */
    @JvmStatic
    var groupSimilarLetters = true

    /**
     * The section letter of a title: its first character upper-cased, or null for an empty title.
     */
    @JvmStatic
    fun firstCharOrNull(sequence: CharSequence): Char? {
        val first = sequence.firstOrNull() ?: return null
        val letter = if (groupSimilarLetters) {
            Normalizer.normalize(first.toString(), Normalizer.Form.NFD).first()
        } else first
        return letter.uppercaseChar()
    }
}
