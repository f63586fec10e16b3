package dralalio.launcher.util

import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View

/**
 * Light system bars (dark icons on a light wallpaper), layout direction and background tints.
 */
object LightStatusBarHelper {
    private var rtl = false

    /** Light status bar icons exist from Android 6. */
    val isEnabled: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    fun updateFor(resources: Resources) {
        rtl = resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
    }

    fun isRtl(): Boolean = rtl

    @Suppress("DEPRECATION")
    fun applyTo(isLight: Boolean, view: View) {
        if (!isEnabled) return
        val flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        view.systemUiVisibility = if (isLight) view.systemUiVisibility or flags else view.systemUiVisibility and flags.inv()
    }

    /** Tints [icon] with [color] and returns the colour used. */
    fun tintFor(icon: Drawable?, color: Int): Int {
        icon?.mutate()?.setTint(color)
        return color
    }

    fun applyBackgroundTint(color: Int, view: View) {
        view.backgroundTintList = ColorStateList.valueOf(color)
    }
}
