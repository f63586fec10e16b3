package app.purchase

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue
import androidx.core.content.ContextCompat

/** A boolean theme attribute; false when the theme doesn't set it. */
fun Resources.Theme.resolveBoolean(attr: Int): Boolean =
    TypedValue().let { resolveAttribute(attr, it, true) && it.data != 0 }

fun Context.resolveColor(colorRes: Int): Int = ContextCompat.getColor(this, colorRes)
