package app.purchase

import android.app.WallpaperColors
import android.app.WallpaperManager
import android.os.Handler
import android.os.Looper
import androidx.annotation.RequiresApi
import dralalio.launcher.core.LauncherComponent

/**
 * The theming manager from Oreo MR1 on, where the wallpaper reports colour changes: each change
 * of the system wallpaper's colours reads them again.
 */
@RequiresApi(27)
class DarkBackgroundHost(host: LauncherComponent) : ThemingManager(host), WallpaperManager.OnColorsChangedListener {
    init {
        wallpaperManager.addOnColorsChangedListener(this, Handler(Looper.getMainLooper()))
    }

    override fun onColorsChanged(colors: WallpaperColors?, which: Int) {
        if (which and WallpaperManager.FLAG_SYSTEM != 0) onWallpaperChanged()
    }

    override fun onThemeUpdated() {
        wallpaperManager.removeOnColorsChangedListener(this)
    }
}
