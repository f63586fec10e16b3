package app.purchase

import android.content.Context
import dralalio.launcher.core.LauncherApplication

/** Theme choices as views outside the theming manager read them. */
object ThemeSettings {
    /** Whether the dark theme is the black one (ThemingManager's setting). */
    fun useBlackAsDarkTheme(context: Context): Boolean = LauncherApplication.getOrCreateComponent(context)
        .preferences.getBoolean("dralalio.launcher.key.USE_BLACK_AS_DARK_THEME", false)
}
