/*
 * Aliases mapping the settings screens' call names onto the preference library's own builder,
 * preference and view-holder methods.
 */
package app.purchase

import android.view.View
import de.Maxr1998.modernpreferences.Preference
import de.Maxr1998.modernpreferences.PreferenceScreen
import de.Maxr1998.modernpreferences.PreferencesAdapter

/** The settings screens' names for the preference library's calls. */
fun PreferenceScreen.Builder.addPreference(preference: Preference) = addPreferenceItem(preference)

/**
 * Nested screens use the same call as single preferences.
 */
fun PreferenceScreen.Builder.addScreen(screen: PreferenceScreen) = addPreferenceItem(screen)

fun Preference.notifyChanged() = requestRebind()

val PreferencesAdapter.ViewHolder.view: View
    get() = itemView
