/*
 * Draws an optionally tinted inner drawable over a background drawn by the base class. The inner
 * drawable is centred on the icon and sized to a fraction of its width. The base class calls the
 * bounds hook and supplies the centre point. This class only sizes the inner drawable and draws it
 * on top.
 */
package app.purchase

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import dralalio.launcher.R

class ScaledIconDrawable(context: Context, private val drawable: Drawable, itemTint: Int = 0,
                         background: Int = ContextCompat.getColor(context, R.color.grey_100),
                         private val scale: Float = 3f/ 5.5f): BaseIconDrawable(context, background){

    companion object {}
    init {
        // A tint of 0 leaves the inner drawable untinted.
        if (itemTint != 0)
            drawable.setTint(itemTint)

        // This copies this drawable's visibility, state and level to the inner one, so both match
        // from the start.
        drawable.setVisible(isVisible, true)
        drawable.state = state
        drawable.level = level
        invalidateSelf()
    }

    override fun onIconBoundsChange(bounds: Rect) {
        super.onIconBoundsChange(bounds)

        // With the default scale of 3/5.5 and an icon 110 px wide, halfSize is 30, so the inner
        // drawable is a 60 px square.
        val halfSize = bounds.width() * (scale / 2)

        drawable.setBounds(
                (centerX - halfSize).toInt(),
                (centerY - halfSize).toInt(),
                (centerX + halfSize).toInt(),
                (centerY + halfSize).toInt()
        )
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)

        drawable.draw(canvas)
    }

    /**
     * The intrinsic and minimum sizes come from the inner drawable, not from the background.
     */
    override fun getIntrinsicHeight(): Int {
        return drawable.intrinsicHeight
    }

    override fun getIntrinsicWidth(): Int {
        return drawable.intrinsicWidth
    }

    override fun getMinimumHeight(): Int {
        return drawable.minimumHeight
    }

    override fun getMinimumWidth(): Int {
        return drawable.minimumWidth
    }
}
