package app.purchase

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import dralalio.launcher.util.ThemeColors

/**
 * A round badge of [size] px in the theme's background colour; subclasses draw on top of it.
 */
abstract class BadgeDrawable(context: Context, private val size: Int) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ThemeColors.resolveThemeColor(context, android.R.attr.colorBackground)
    }
    private var centerX = 0f
    private var centerY = 0f

    fun getCenterX() = centerX

    fun getCenterY() = centerY

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        updateBounds(bounds)
    }

    protected open fun updateBounds(bounds: Rect) {
        centerX = bounds.exactCenterX()
        centerY = bounds.exactCenterY()
    }

    override fun draw(canvas: Canvas) {
        canvas.drawCircle(centerX, centerY, minOf(bounds.width(), bounds.height()) / 2f, paint)
    }

    override fun getIntrinsicWidth() = size

    override fun getIntrinsicHeight() = size

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
