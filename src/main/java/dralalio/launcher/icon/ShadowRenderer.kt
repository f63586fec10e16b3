/*
 * Draws a bitmap over a soft two-layer shadow made from its blurred alpha mask. The first layer is
 * drawn at alpha 30 where the mask lands, and the second at alpha 61, moved down by radius/48. The
 * bitmap is then drawn fully opaque at the origin. Both methods are synchronized because they
 * share the Paint objects.
 */
package dralalio.launcher.icon

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint

class ShadowRenderer(private val radius: Int) {
    companion object {
        private const val LAYER_ONE_ALPHA = 30
        private const val LAYER_TWO_ALPHA = 61
        private const val VERTICAL_BLUR = 1f / 96f
        private const val VERTICAL_DISPLACEMENT = 1f / 48f
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val drawPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * The blur radius is radius/96, so a radius of 96 gives a 1-pixel blur.
     */
    private val blurFilter = BlurMaskFilter(radius * VERTICAL_BLUR, BlurMaskFilter.Blur.NORMAL)

    @Synchronized
    fun draw(bitmap: Bitmap, canvas: Canvas) {
        drawBlurredShadow(bitmap, blurFilter, LAYER_ONE_ALPHA, LAYER_TWO_ALPHA, canvas)
    }

    @Synchronized
    fun drawBlurredShadow(bitmap: Bitmap, blurFilter: BlurMaskFilter, firstLayerAlpha: Int, secondLayerAlpha: Int, canvas: Canvas) {
        val offset = IntArray(2)
        paint.maskFilter = blurFilter
        // The blur makes the mask larger than the bitmap, and offset receives where the mask's
        // top-left corner lies relative to the bitmap.
        val shadow = bitmap.extractAlpha(paint, offset)
        drawPaint.alpha = firstLayerAlpha
        canvas.drawBitmap(shadow, offset[0].toFloat(), offset[1].toFloat(), drawPaint)
        drawPaint.alpha = secondLayerAlpha
        canvas.drawBitmap(shadow, offset[0].toFloat(), offset[1] + radius * VERTICAL_DISPLACEMENT, drawPaint)
        // Alpha is reset so the bitmap itself is drawn fully opaque.
        drawPaint.alpha = 255
        canvas.drawBitmap(bitmap, 0f, 0f, drawPaint)
    }

}
