package dralalio.launcher.util

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView

/** Tints of views: an outline around a box, a colour over an icon. */
object ViewUtils {
    /** Outlines [view] with a line [strokeWidth] pixels wide in [color]. */
    fun applyOutline(view: View, strokeWidth: Int, color: Int) {
        view.background = GradientDrawable().apply { setStroke(strokeWidth, color) }
    }

    fun tint(view: ImageView, color: Int) = view.setColorFilter(color)
}
