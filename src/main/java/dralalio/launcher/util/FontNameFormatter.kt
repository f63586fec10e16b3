package dralalio.launcher.util

import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan

/**
 * Turns a font file's base name into a display name: separators become spaces and each word
 * starts upper case; in small caps the other letters are upper case at a smaller size.
 */
object FontNameFormatter {
    fun format(name: String, useSmallCaps: Boolean): CharSequence {
        val words = name.replace('_', ' ').replace('-', ' ').trim().split(Regex("\\s+"))
        val text = words.joinToString(" ") { word -> word.replaceFirstChar { it.uppercaseChar() } }
        if (!useSmallCaps) return text
        val result = SpannableStringBuilder()
        for (c in text) {
            if (c.isLowerCase()) {
                val start = result.length
                result.append(c.uppercaseChar())
                result.setSpan(RelativeSizeSpan(0.8f), start, result.length, 0)
            } else {
                result.append(c)
            }
        }
        return result
    }
}
