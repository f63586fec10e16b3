package dralalio.launcher.purchase.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.withStyledAttributes
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel as ShapeAppearance
import dralalio.launcher.R

class SheetView : ConstraintLayout {
    private val shapeDrawable = MaterialShapeDrawable.createWithElevationOverlay(context)

    @JvmOverloads
    public constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        val cornerSize = resources.getDimension(R.dimen.corner_radius_large)
        val shapeAppearanceBuilder = ShapeAppearance.Builder().apply {
            // Only the top corners are rounded, so the sheet sits flush against the bottom edge.
            setTopLeftCorner(0, cornerSize)
            setTopRightCorner(0, cornerSize)
        }

        // Index 0 is backgroundColorSecondary, used for the stroke, and index 1 is
        // backgroundColor, used for the fill.
        context.withStyledAttributes(null, intArrayOf(R.attr.backgroundColorSecondary, R.attr.backgroundColor)) {
            // Border and fill colours
            shapeDrawable?.setStroke(resources.getDimension(R.dimen.stroke_width_button), this.getColor(0, 0))
            shapeDrawable?.setFillColor(ColorStateList.valueOf(this.getColor(1, 0)))
            setBackgroundColor(Color.RED)
        }
        shapeDrawable?.shapeAppearanceModel = shapeAppearanceBuilder.build()
        // The shape drawable replaces any background colour set above.
        background = shapeDrawable
    }
    override fun setElevation(elevation: Float) {
        super.setElevation(elevation)
        // Passing elevation to the drawable lets it draw its own shadow to match the view.
        shapeDrawable?.setElevation(elevation)
    }
}
