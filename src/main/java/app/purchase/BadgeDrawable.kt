package app.purchase

import android.content.Context
import android.graphics.Rect
import dralalio.launcher.util.ThemeColors

/**
 * A round badge of [size] px in the theme's background colour; subclasses draw on top of it.
 */
abstract class BadgeDrawable(context: Context, private val size: Int) :
    BaseIconDrawable(context, ThemeColors.resolveThemeColor(context, android.R.attr.colorBackground)) {

    fun getCenterX() = centerX

    fun getCenterY() = centerY

    override fun onIconBoundsChange(bounds: Rect) = updateBounds(bounds)

    protected open fun updateBounds(bounds: Rect) = super.onIconBoundsChange(bounds)

    override fun getIntrinsicWidth() = size

    override fun getIntrinsicHeight() = size
}
