/*
 * Draws a bitmap shrunk into the centre of its bounds, with an equal margin on each side that
 * grows with the bounds' width.
 */
package app.purchase

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect

class InsetBitmapDrawable(bitmap: Bitmap, scale: Float): BitmapIconDrawable(bitmap) {

    /**
     * This is the margin on each side as a fraction of the width: a scale of 0.8 gives 0.1.
     */
    private val insetRatio = (1 - scale) / 2

    private var bounds = Rect(0, 0, bitmap.width, bitmap.height)

    override fun draw(canvas: Canvas) {
        canvas.drawBitmap(bitmap, null, bounds, paint)
    }

    override fun onBoundsChange(bounds: Rect?) {
        super.onBoundsChange(bounds)
        bounds ?: return

        // Only the width sets the inset, so bounds that are not square get the same margin on the
        // top and bottom as on the sides.
        val inset = (bounds.right - bounds.left) * insetRatio

        this.bounds = Rect(
                (bounds.left + inset).toInt(),
                (bounds.top + inset).toInt(),
                (bounds.right - inset).toInt(),
                (bounds.bottom - inset).toInt()
        )
    }
}
