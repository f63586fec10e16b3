/*
 * Draws a one-letter round icon: the upper-cased letter sits centred on a circle that fills the
 * shorter side of the bounds, and its text size follows the bounds' height. Alpha and colour
 * filter go to both paints, so circle and letter fade and tint together.
 */
package app.purchase

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable

/**
 * A round icon with one letter: [letter] in [foreground] on a [background] circle.
 */
class LetterDrawable(context: Context, letter: Char, foreground: Int, background: Int) : Drawable() {
    private val text = letter.uppercaseChar().toString()
    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = background }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = foreground
        textAlign = Paint.Align.CENTER
    }
    /**
     * Intrinsic size is 48 dp in pixels, e.g. 144 px at density 3.
     */
    private val size = (48 * context.resources.displayMetrics.density).toInt()

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        textPaint.textSize = bounds.height() * 0.5f
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), minOf(b.width(), b.height()) / 2f, circlePaint)
        // Ascent is negative, so subtracting half of descent plus ascent centres the glyphs
        // vertically.
        val y = b.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2
        canvas.drawText(text, b.exactCenterX(), y, textPaint)
    }

    override fun getIntrinsicWidth() = size

    override fun getIntrinsicHeight() = size

    override fun setAlpha(alpha: Int) {
        circlePaint.alpha = alpha
        textPaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        circlePaint.colorFilter = colorFilter
        textPaint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
