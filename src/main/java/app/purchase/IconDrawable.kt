package app.purchase

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableWrapper
import dralalio.launcher.core.LauncherApplication

/**
 * An icon tinted in the text colour on the wallpaper (once given a context), drawn turned by
 * [rotation] degrees around its centre.
 */
class IconDrawable(drawable: Drawable?) : DrawableWrapper(drawable?.mutate()) {

    var rotation: Float = 0f
        set(value) {
            field = value
            invalidateSelf()
        }

    fun setContext(context: Context) {
        val theme = LauncherApplication.getOrCreateComponent(context).themingManager.getWallpaperInfo()
        setTint(theme.getIconColor())
    }

    override fun draw(canvas: Canvas) {
        if (rotation == 0f) {
            super.draw(canvas)
            return
        }
        val save = canvas.save()
        canvas.rotate(rotation, bounds.exactCenterX(), bounds.exactCenterY())
        super.draw(canvas)
        canvas.restoreToCount(save)
    }
}
