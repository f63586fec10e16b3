package app.purchase

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable

/**
 * A round background of one colour filling the bounds; subclasses draw an icon centred on it.
 */
abstract class BaseIconDrawable(context: Context, background: Int) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = background }

    // Fields, so that a subclass can also offer them as getCenterX()/getCenterY().
    @JvmField
    protected var centerX = 0f
    @JvmField
    protected var centerY = 0f

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        onIconBoundsChange(bounds)
    }

    protected open fun onIconBoundsChange(bounds: Rect) {
        centerX = bounds.exactCenterX()
        centerY = bounds.exactCenterY()
    }

    override fun draw(canvas: Canvas) {
        canvas.drawCircle(centerX, centerY, minOf(bounds.width(), bounds.height()) / 2f, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
