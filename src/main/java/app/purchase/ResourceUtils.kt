/*
 * Helpers that read dimensions, drawables and colours from a context, and lend styled attributes
 * to a block.
 */
package app.purchase

import android.content.Context
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.util.TypedValue

object ResourceUtils {
    fun getDimenPx(context: Context, id: Int): Int = context.resources.getDimensionPixelSize(id)

    fun getDimension(context: Context, id: Int): Float = context.resources.getDimension(id)

    fun getDrawable(context: Context, id: Int): Drawable? = context.getDrawable(id)

    /** A colour resource, or the colour a theme attribute points at. */
    fun getColor(context: Context, id: Int): Int {
        // Only attr ids go through the theme; plain colour ids are read directly.
        if (context.resources.getResourceTypeName(id) != "attr") return context.getColor(id)
        val value = TypedValue()
        context.theme.resolveAttribute(id, value, true)
        // A reference resolves to its colour resource; a literal colour comes back in data.
        return if (value.resourceId != 0) context.getColor(value.resourceId) else value.data
    }

    fun useStyledAttributes(context: Context, attrs: IntArray, block: (TypedArray) -> Unit) {
        val array = context.obtainStyledAttributes(attrs)
        try {
            block(array)
        } finally {
            array.recycle()
        }
    }
}
