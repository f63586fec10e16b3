/*
 * Gives a ConstraintLayout a background with only its top two corners rounded, using the large
 * corner radius and a fill taken from the theme's backgroundColor. A MaterialShapeDrawable with an
 * elevation overlay is built once in init and installed as the background. The setElevation
 * override keeps the drawable's elevation equal to the view's, so the overlay tint follows later
 * elevation changes.
 */
package dralalio.launcher.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import dralalio.launcher.R
import com.google.android.material.shape.CornerFamily
import androidx.core.content.withStyledAttributes
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel

class BackgroundRoundedTopView @JvmOverloads constructor (context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {
    private val shapeDrawable: MaterialShapeDrawable? = MaterialShapeDrawable.createWithElevationOverlay(context)

    init {
        val cornerRadius = resources.getDimension(R.dimen.corner_radius_large)
        val shapeAppearanceModel = ShapeAppearanceModel.Builder()
            .setTopLeftCorner(CornerFamily.ROUNDED, cornerRadius)
            .setTopRightCorner(CornerFamily.ROUNDED, cornerRadius)

        // Passes no AttributeSet, so only the theme supplies backgroundColor and a layout
        // attribute cannot override it; if the theme lacks the attribute, the fill is transparent.
        context.withStyledAttributes(null, intArrayOf(R.attr.backgroundColor)) {
            shapeDrawable?.fillColor = ColorStateList.valueOf(this.getColor(0, Color.TRANSPARENT))
        }

        shapeDrawable?.shapeAppearanceModel = shapeAppearanceModel.build()
        background = shapeDrawable
        // The base constructor sets a layout's elevation before shapeDrawable exists.
        shapeDrawable?.elevation = elevation
    }

    override fun setElevation(elevation: Float) {
        super.setElevation(elevation)
        // Uses a safe call because this override also runs from the base constructor, while the
        // field is still null.
        shapeDrawable?.elevation = elevation
    }
}
