package dralalio.launcher.icon

import android.graphics.drawable.Drawable

/**
 * The source of a custom-icon list's drawables, and where a chosen icon goes.
 */
interface ItemScroller {
    fun getCachedDrawable(id: Int): Drawable?

    suspend fun loadDrawable(id: Int): Drawable?

    fun setCustomIcon(icon: IconResource)
}
