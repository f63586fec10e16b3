/*
 * A variant of the default-background button that, after the parent's init sets shape and
 * typeface, takes its fill from the theme's backgroundColor and its ripple from
 * onBackgroundRippleColor, each falling back to transparent.
 */
package dralalio.launcher.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import dralalio.launcher.R
import androidx.core.content.withStyledAttributes

class ButtonOnBackground @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ButtonDefaultBackground(context, attrs, defStyleAttr) {
    init {
        context.withStyledAttributes(null, intArrayOf(R.attr.backgroundColor, R.attr.onBackgroundRippleColor)) {
            setBackgroundColor(getColor(0, Color.TRANSPARENT))
            rippleColor = ColorStateList.valueOf(getColor(1, Color.TRANSPARENT))
        }
    }
}
