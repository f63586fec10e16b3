package dralalio.launcher.ui

import android.content.res.Resources
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.InsetDrawable
import android.view.Gravity

/**
 * Plain colour drawables kept off one edge.
 */
object InsetDrawables {
    /**
     * A [color] fill inset by [insetDp] on the side away from [gravity] (Gravity.LEFT/START keeps
     * it at the left edge, RIGHT/END at the right edge).
     */
    fun insetDrawable(color: Int, insetDp: Int, gravity: Int): Drawable {
        val inset = (insetDp * Resources.getSystem().displayMetrics.density).toInt()
        val atStart = (gravity and Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT ||
                (gravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == Gravity.START
        return if (atStart) InsetDrawable(ColorDrawable(color), 0, 0, inset, 0)
        else InsetDrawable(ColorDrawable(color), inset, 0, 0, 0)
    }
}
