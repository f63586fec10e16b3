package app.purchase

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes

/**
 * The image of a screen's FAB (or list header button), tinted to the theme.
 */
class HeaderItem(val drawable: Drawable?) {

    constructor(context: Context, @DrawableRes drawableRes: Int) : this(context.getDrawable(drawableRes)?.mutate())

    fun setTint(color: Int) {
        drawable?.setTint(color)
    }
}
