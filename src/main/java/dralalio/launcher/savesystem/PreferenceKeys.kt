/*
 * Holds SharedPreferences key strings in one place so readers and writers use the same key.
 */
package dralalio.launcher.savesystem

object PreferenceKeys {

    val groupSimilarLetters = "dralalio.launcher.key.GROUP_SIMILAR_LETTERS"
}
