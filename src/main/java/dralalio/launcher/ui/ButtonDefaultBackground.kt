/*
 * Styles a MaterialButton with fully rounded corners, fixed padding, a minimum height, centered
 * text, a set stroke width, 1.25 line spacing, the application's typeface and a scale-down state
 * animator. Everything is applied in init, so a subclass's init runs afterwards and can layer
 * colors over this shape. The companion's suffixTo builds two-line labels with a smaller second
 * line.
 */
package dralalio.launcher.ui

import android.animation.AnimatorInflater
import android.content.Context
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.util.AttributeSet
import android.view.Gravity
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import com.google.android.material.button.MaterialButton
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.ShapeAppearanceModel

open class ButtonDefaultBackground @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    MaterialButton(context, attrs, defStyleAttr) {

    init {
        val shapeRadius = resources.getDimension(R.dimen.corner_radius_very_large)

        val shapeAppearanceModel = ShapeAppearanceModel.Builder()
            .setAllCorners(CornerFamily.ROUNDED, shapeRadius)
        val padH = resources.getDimensionPixelSize(R.dimen.material32)
        val padV = resources.getDimensionPixelSize(R.dimen.material8)

        // Adds no extra spacing and multiplies line height by 1.25, which also separates the two
        // lines that suffixTo produces.
        setLineSpacing(0F, 1.25F)

        setPadding(padH, padV, padH, padV)
        minHeight = resources.getDimensionPixelSize(R.dimen.material72)
        gravity = Gravity.CENTER

        strokeWidth = context.resources.getDimensionPixelSize(R.dimen.stroke_width_button)
        setShapeAppearanceModel(shapeAppearanceModel.build())

        val typedArray = context.obtainStyledAttributes(attrs, intArrayOf(R.attr.isFontExtravagant))
        val isStrong = true

        val fontComponent = LauncherApplication.getOrCreateComponent(context).textProvider
        // The typeface comes from the component's font set; both flags are fixed to true here.
        setTypeface(fontComponent.fontSet.getTypeface(isStrong, true))

        stateListAnimator =
            AnimatorInflater.loadStateListAnimator(context, R.animator.selection_scale_down)
        typedArray.recycle()
    }

    companion object {
        /**
         * Returns label unchanged for a null or empty suffix. Otherwise the suffix goes on its
         * own line at 6/7 size, so a 14sp label gets a 12sp suffix.
         */
        fun suffixTo(label: CharSequence, suffix: CharSequence?): CharSequence {
            if (suffix == null || suffix.isEmpty()) {
                return label
            }

            // The ratio 6/7 is relative to the button's text size, so only the suffix shrinks.
            val sizeSpan = RelativeSizeSpan(6F / 7F)
            return SpannableStringBuilder().apply {
                append(label)
                append('\n')
                // The span covers only the appended suffix, which follows the newline, so the
                // label keeps its full size.
                append(suffix, sizeSpan, 0)
            }
        }
    }
}
