/*
 * Draws a sheet background with rounded top corners, a stroke and fill taken from theme
 * attributes, and an elevation overlay that follows the view's elevation. The constructor builds
 * the shape and colours once, and setElevation keeps the drawable in step with the view.
 */
package dralalio.launcher.purchase.ui

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.Color
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel as ShapeAppearance
import dralalio.launcher.R
import app.purchase.ResourceUtils

class SheetView : ConstraintLayout {
    /**
     * A Material drawable whose fill is tinted according to elevation using the theme's overlay
     * colours.
     */
    private val shapeDrawable = MaterialShapeDrawable.createWithElevationOverlay(context)

    @JvmOverloads
    public constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        val cornerSize = resources.getDimension(R.dimen.corner_radius_large)
        val shapeAppearanceBuilder = ShapeAppearance.Builder().apply {
            // Only the top corners get corner_radius_large; family 0 is Material's rounded corner
            // family, and the bottom corners keep zero size.
            setTopLeftCorner(0, cornerSize)
            setTopRightCorner(0, cornerSize)
        }

        // The colour indices follow this attribute array's order: 0 is backgroundColorSecondary
        // for the stroke and 1 is backgroundColor for the fill, each defaulting to 0 if unset.
        ResourceUtils.withStyledAttributes(context, intArrayOf(R.attr.backgroundColorSecondary, R.attr.backgroundColor)) {
            // Border and fill colours
            shapeDrawable?.setStroke(ResourceUtils.dimension(context, R.dimen.stroke_width_button), this.getColor(0, 0))
            shapeDrawable?.setFillColor(ColorStateList.valueOf(this.getColor(1, 0)))
            setBackgroundColor(Color.RED)
        }
        shapeDrawable?.shapeAppearanceModel = shapeAppearanceBuilder.build()
        background = shapeDrawable
    }
    override fun setElevation(elevation: Float) {
        super.setElevation(elevation)
        // Forwarded so the overlay tint matches the view's current elevation.
        shapeDrawable?.setElevation(elevation)
    }
}

/**
 * Shorthand wrappers over ResourceUtils, used by the constructor.
 */
private fun ResourceUtils.dimension(context: Context, id: Int) = getDimension(context, id)

private fun ResourceUtils.withStyledAttributes(context: Context, attrs: IntArray, block: TypedArray.() -> Unit) =
    useStyledAttributes(context, attrs, block)
