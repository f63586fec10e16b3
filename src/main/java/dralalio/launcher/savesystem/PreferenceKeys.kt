package dralalio.launcher.savesystem

object PreferenceKeys {

    /**
     * Shared key for the GroupSimilarLettersPreference flag; changing it drops previously stored values.
     */
    val groupSimilarLetters = "dralalio.launcher.key.GROUP_SIMILAR_LETTERS"
}
