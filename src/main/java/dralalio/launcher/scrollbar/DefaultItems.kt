/*
 * Loads the two fixed icon entries of the scrollbar from resources: a favorites star without a
 * label, and a settings entry labelled with the app name that tints a separate settings drawable.
 */
package dralalio.launcher.scrollbar

import android.content.Context

import androidx.core.content.ContextCompat

import dralalio.launcher.R

class DefaultItems(context: Context) {
    val favoritesItem: IconItem = IconItem(
        ContextCompat.getDrawable(context, R.drawable.ic_round_star_border_24dp)!!,
        type = SectionType.FAVORITES
    )

    val settingsItem: ScrollbarItem = IconItem(
        ContextCompat.getDrawable(context, R.drawable.ic_circle_small_24dp)!!,
        label = context.getString(R.string.app_name_untranslated),
        type = SectionType.SETTINGS,
        tintableIcon = ContextCompat.getDrawable(context, R.drawable.ic_settings_24dp)!!
    )
}
