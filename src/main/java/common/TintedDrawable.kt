package common

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.util.TypedValue
import androidx.appcompat.graphics.drawable.DrawableWrapper

/**
 * A drawable drawn in the theme's primary text colour, at a chosen opacity.
 */
class TintedDrawable(drawable: Drawable) : DrawableWrapper(drawable.mutate()) {

    /** Tints with the context theme's textColorPrimary. */
    fun applyTint(context: Context) {
        val value = TypedValue()
        if (context.theme.resolveAttribute(android.R.attr.textColorPrimary, value, true)) {
            val colors = if (value.resourceId != 0) context.getColorStateList(value.resourceId) else ColorStateList.valueOf(value.data)
            setTintList(colors)
        }
    }

    fun setAlphaFraction(fraction: Float) {
        alpha = (fraction * 255).toInt()
    }
}
