package app.purchase

import android.graphics.drawable.Drawable
import android.graphics.drawable.InsetDrawable

/**
 * [drawable] drawn at [scale] of the bounds, centred (the drawable sibling of InsetBitmapDrawable).
 */
class InsetIconDrawable(drawable: Drawable, scale: Float) : InsetDrawable(drawable, (1 - scale) / 2)
