/*
 * Represents a scrollbar entry shown as an icon with an optional small label, and hands out two
 * cached tinted variants of it. getWallpaperIcon tints the main icon with a colour resource chosen
 * by wallpaper brightness, while getTintedDrawable tints the tintable icon with a colour the
 * caller gives. Each cache rebuilds its drawable only when its input differs from the previous
 * call. Tinter works on a new copy from the drawable's constant state, falling back to the
 * drawable itself when there is no constant state.
 */
package dralalio.launcher.scrollbar

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan

import app.purchase.Clock
import androidx.core.content.ContextCompat

import dralalio.launcher.R

/**
 * When no tintableIcon is given, it is a fresh copy of icon made from its constant state, or icon
 * itself if there is none.
 */
class IconItem(
    private val icon: Drawable,
    label: String = "",
    type: SectionType,
    private val tintableIcon: Drawable = icon.constantState?.newDrawable() ?: icon
) : ScrollbarItem(type) {

    override val id = Clock.idForScrollbar(type)

    /**
     * The label is shown at 80% relative size, and the span covers the whole appended text.
     */
    override val label = SpannableStringBuilder()
        .append(label, RelativeSizeSpan(.8f), 0)

    // Rebuilt only when the wallpaper brightness changes
    private var lastOnDarkWallpaper: Boolean? = null
    private var wallpaperIcon: Drawable? = null
    fun getWallpaperIcon(context: Context, onDarkWallpaper: Boolean): Drawable? {
        if (lastOnDarkWallpaper != onDarkWallpaper) {
            lastOnDarkWallpaper = onDarkWallpaper
            val tintColor = ContextCompat.getColor(
                context,
                if (onDarkWallpaper) R.color.on_wallpaper_dark else R.color.on_wallpaper_light
            )
            // The tinted drawable is rebuilt each time the brightness flips; the previous one is
            // simply replaced.
            wallpaperIcon = Tinter.tint(icon, tintColor)
        }
        return wallpaperIcon
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Accepts any ScrollbarItem and compares only id, so items of other classes with the same
        // id count as equal.
        if (other !is ScrollbarItem) return false
        return id == other.id
    }

    override fun hashCode() = type.hashCode() * 31 + id.hashCode()

    // Rebuilt only when the requested tint color changes
    private var lastTintColor: Int? = null
    private var tintedIcon: Drawable? = null
    fun getTintedDrawable(tintColor: Int): Drawable? {
        if (lastTintColor == null || lastTintColor != tintColor) {
            lastTintColor = tintColor
            tintedIcon = Tinter.tint(tintableIcon, tintColor)
        }
        return tintedIcon
    }

    companion object

    /** Tints a copy, so the source drawable keeps its colours. */
    private object Tinter {
        fun tint(drawable: Drawable, color: Int): Drawable =
            (drawable.constantState?.newDrawable() ?: drawable).mutate().apply { setTint(color) }
    }
}
