/*
 * Reads one boolean setting once at construction, defaulting to true when unset.
 */
package dralalio.launcher.savesystem

import android.content.SharedPreferences

class BooleanPreference(preferences: SharedPreferences) {

    val enabled = preferences.getBoolean(PreferenceKeys.groupSimilarLetters, true)
}
