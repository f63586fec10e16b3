/*
 * Draws a plain view whose background is a Material shape drawable filled with the theme's window
 * background color, with rounded corners of corner_radius_huge and an elevation overlay kept in
 * step with the view's elevation.
 */
package dralalio.launcher.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.view.View

import app.purchase.ResourceUtils
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel

import dralalio.launcher.R

class SettingsToolbar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    private val background: MaterialShapeDrawable? = MaterialShapeDrawable.createWithElevationOverlay(context)

    init {
        val cornerSize = resources.getDimension(R.dimen.corner_radius_huge)
        val shapeAppearanceBuilder = ShapeAppearanceModel.Builder()
        shapeAppearanceBuilder.setAllCorners(0, cornerSize)
        ResourceUtils.useStyledAttributes(context, intArrayOf(android.R.attr.windowBackground)) { attrs ->
            background?.setFillColor(ColorStateList.valueOf(
                attrs.getColor(
                    0, Color.TRANSPARENT
                )
            ))
            // The red color is replaced when setBackground runs afterward, so the shape drawable
            // ends up as the background.
            setBackgroundColor(Color.RED)
        }
        background?.setShapeAppearanceModel(shapeAppearanceBuilder.build())
        setBackground(background)
    }

    override fun setElevation(elevation: Float) {
        super.setElevation(elevation)
        // Forwarding lets the overlay shade the fill for the new elevation.
        background?.setElevation(elevation)
    }
}
