package app.purchase

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color

/**
 * Colours taken from the wallpaper (primary and secondary colour, and whether text on it is
 * dark), with the text, hint, icon and background colours the home draws on it.
 */
data class ThemeState(
    val primaryColor: Int,
    val accentColor: Int,
    /** Dark text on a light wallpaper. */
    val isLightTheme: Boolean
) {
    val textColor: Int
        get() = if (isLightTheme) 0xDE000000.toInt() else Color.WHITE

    val hintColor: Int
        get() = if (isLightTheme) 0x8A000000.toInt() else 0xB3FFFFFF.toInt()

    fun getIconColor(): Int = textColor

    fun getBackgroundColor(): Int = if (isLightTheme) Color.WHITE else 0xFF202124.toInt()

    /** The FAB's colours: its icon on the accent or on the background. */
    fun contrastColor(): Int = textColor

    fun accentColor(): Int = accentColor

    fun backgroundColor(): Int = getBackgroundColor()

    fun applyTo(editor: SharedPreferences.Editor) {
        editor.putInt(KEY_PRIMARY, primaryColor)
            .putInt(KEY_ACCENT, accentColor)
            .putBoolean(KEY_LIGHT, isLightTheme)
    }

    companion object {
        private const val KEY_PRIMARY = "dralalio.launcher.key.WALLPAPER_PRIMARY_COLOR"
        private const val KEY_ACCENT = "dralalio.launcher.key.WALLPAPER_SECONDARY_COLOR"
        private const val KEY_LIGHT = "dralalio.launcher.key.WALLPAPER_LIGHT_THEME"

        fun load(context: Context, preferences: SharedPreferences) = ThemeState(
            preferences.getInt(KEY_PRIMARY, Color.WHITE),
            preferences.getInt(KEY_ACCENT, 0xFF4285F4.toInt()),
            preferences.getBoolean(KEY_LIGHT, false)
        )
    }
}
