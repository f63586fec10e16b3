package common

import android.content.Context
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat

/** The app's bundled fonts (res/font), which must exist. */
object FontResources {
    fun getFont(context: Context, id: Int): Typeface = ResourcesCompat.getFont(context, id)!!
}
