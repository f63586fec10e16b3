package dralalio.launcher.util

import java.util.Locale

object TextUtil {
    /**
     * A resource entry name as a label: "ic_google_maps" → "Google maps" (with [keepPrefix] the
     * "ic_" prefix is kept).
     */
    fun formatLabel(name: String, keepPrefix: Boolean): CharSequence {
        val words = (if (keepPrefix) name else name.removePrefix("ic_")).replace('_', ' ').trim()
        return words.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
    }
}
