/*
 * Reads the system wallpaper's id and colours once, at construction: the init block launches on
 * the host's scope, reads on Dispatchers.Default, and passes the Info to onResult only when it is
 * not null. readWallpaper turns the colours into a ThemeState plus dark-background and dark-text
 * flags, and falls back step by step on older API levels.
 */
package app.purchase

import android.app.WallpaperColors
import android.app.WallpaperManager
import android.graphics.Color
import android.os.Build
import androidx.core.graphics.ColorUtils
import dralalio.launcher.core.LauncherComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reads the system wallpaper's colours off the main thread and hands the result to [onResult] on
 * the main thread. An automatic check (not [isManual]) of an unchanged wallpaper reports nothing.
 */
class WallpaperSetter(
    host: LauncherComponent,
    private val wallpaperManager: WallpaperManager,
    private val isManual: Boolean,
    private val onResult: (Info) -> Unit,
) {
    class Info(val id: Int, val colors: ThemeState, val isDarkBackground: Boolean, val isDarkText: Boolean)

    private val preferences = host.preferences

    init {
        host.launch {
            val info = withContext(Dispatchers.Default) { readWallpaper() }
            if (info != null) onResult(info)
        }
    }

    private fun readWallpaper(): Info? {
        val id = if (Build.VERSION.SDK_INT >= 24) wallpaperManager.getWallpaperId(WallpaperManager.FLAG_SYSTEM) else 0
        // An automatic run stops here when the stored id matches the current one; a missing stored
        // id reads as -1.
        if (!isManual && id == preferences.getInt("dralalio.launcher.key.WALLPAPER_ID", -1)) return null
        val colors = if (Build.VERSION.SDK_INT >= 27) wallpaperManager.getWallpaperColors(WallpaperManager.FLAG_SYSTEM) else null
        val primary = colors?.primaryColor?.toArgb() ?: Color.BLACK
        val accent = colors?.secondaryColor?.toArgb() ?: primary
        // Below API 27 the colours are null, so primary is black with luminance 0 and light is
        // false, which gives a dark background with light text.
        val light = ColorUtils.calculateLuminance(primary) > 0.5
        // From API 31 the wallpaper's own hints decide, and the luminance guess is only the
        // fallback.
        val (darkBackground, darkText) = if (colors != null && Build.VERSION.SDK_INT >= 31) {
            val hints = colors.colorHints
            (hints and WallpaperColors.HINT_SUPPORTS_DARK_THEME != 0) to (hints and WallpaperColors.HINT_SUPPORTS_DARK_TEXT != 0)
        } else {
            !light to light
        }
        return Info(id, ThemeState(primary, accent, darkText), darkBackground, darkText)
    }
}
