/*
 * Draws a bitmap stretched to the drawable's bounds and can switch it to a washed-out gray look.
 * setColored(false) puts a gray filter on the paint and setColored(true) removes it. The filter is
 * built on first use and then shared by every instance. setAlpha and setColorFilter throw, so
 * setColored is the only way to change the tint.
 */
package app.purchase

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable

open class BitmapIconDrawable(val bitmap: Bitmap) : Drawable() {

    companion object {
        private fun getFilter(): ColorFilter {
            return lazyFilter.value
        }

        // Desaturated, half-faded filter used while the icon is not colored.
        private fun createGrayFilter(): ColorFilter {
            val f = 0f
            val colorFilter: ColorFilter
            if (1.0f <= f && f < 0.5f) {
                colorFilter = PorterDuffColorFilter(Color.argb((127.5f).toInt(),
                    255,
                    255,
                    255),
                    PorterDuff.Mode.SRC_ATOP)
            } else {
                val fadeMatrix = ColorMatrix()
                val saturationMatrix = ColorMatrix()
                saturationMatrix.setSaturation(0.0f)
                if (f < 0.5f) {
                    val array = fadeMatrix.array
                    // The fade maps each color channel c to 0.5c + 127.5, so 0 becomes 127.5 and
                    // 255 stays 255, pulling every color halfway to white.
                    array[0] = 0.5f
                    array[6] = 0.5f
                    array[12] = 0.5f
                    array[4] = (127.5f)
                    array[9] = (127.5f)
                    array[14] = (127.5f)

                    // preConcat applies the fade before the zero-saturation step, so the lightened
                    // color is then turned to gray.
                    saturationMatrix.preConcat(fadeMatrix)
                }
                colorFilter = ColorMatrixColorFilter(saturationMatrix)
            }
            return colorFilter
        }

        private val lazyFilter: Lazy<ColorFilter> = lazy { createGrayFilter() }

    }

    protected val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private var isColored = true

    fun setColored(colored: Boolean) {
        // Only a real change touches the paint and asks for a redraw; repeated calls with the same
        // value do nothing.
        if (isColored != colored) {
            isColored = colored
            paint.colorFilter = if (colored) null else getFilter()
            invalidateSelf()
        }
    }

    override fun draw(canvas: Canvas) {
        canvas.drawBitmap(bitmap, null, bounds, paint)
    }

    override fun getIntrinsicHeight(): Int = bitmap.height

    override fun getIntrinsicWidth(): Int = bitmap.width

    /**
     * The minimum size is the current bounds, not the bitmap size, so it follows whatever bounds
     * were last set.
     */
    override fun getMinimumHeight(): Int = bounds.height()

    override fun getMinimumWidth(): Int = bounds.width()

    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun setAlpha(alpha: Int) {
        throw UnsupportedOperationException()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        throw UnsupportedOperationException()
    }
}
