package dralalio.launcher.icon

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.UserHandle
import app.purchase.BitmapIconDrawable
import app.purchase.CacheStore

/**
 * Normalises icons to the icon size: adaptive icons (and, with "reshape non-adaptive icons", all
 * others) are cut to the current icon shape; icons of other profiles get the work badge.
 */
/** IconSource is the same normaliser under the name the Sesame code uses. */
typealias IconSource = IconCache

class IconCache(
    private val context: Context,
    private val iconManager: IconManager,
    private val profiles: CacheStore,
    private val density: Int,
    private val sizePx: Int,
) {
    /** The icon as stored and shown for an item of [user]: shaped, badged, as a bitmap. */
    fun makePersistable(drawable: Drawable, user: UserHandle?): Drawable {
        val shaped = wrapIcon(drawable, sizePx, iconManager.isReshapeNonAdaptiveIcons)
        if (user == null || profiles.isCurrentUser(user)) return shaped
        return context.packageManager.getUserBadgedIcon(shaped, user)
    }

    /** Renders [drawable] at [size] px, cut to the icon shape when adaptive or [reshape]. */
    fun wrapIcon(drawable: Drawable, size: Int, reshape: Boolean): Drawable {
        val px = if (size > 0) size else sizePx
        val bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val adaptive = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && drawable is AdaptiveIconDrawable
        if (adaptive || reshape) {
            canvas.clipPath(shapePath(px))
            if (adaptive) {
                // The layers are 108dp with the visible 72dp in the middle.
                val inset = px / 4
                drawable.setBounds(-inset / 2, -inset / 2, px + inset / 2, px + inset / 2)
                drawable.draw(canvas)
            } else {
                canvas.drawColor(Color.WHITE)
                val inset = px / 8
                drawable.setBounds(inset, inset, px - inset, px - inset)
                drawable.draw(canvas)
            }
        } else {
            drawable.setBounds(0, 0, px, px)
            drawable.draw(canvas)
        }
        return BitmapIconDrawable(bitmap)
    }

    /** [drawable] at the icon size, tinted with [colorFilterColor] (0: none). */
    fun scaleIcon(drawable: Drawable, colorFilterColor: Int): Drawable {
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, sizePx, sizePx)
        if (colorFilterColor != 0) drawable.colorFilter = PorterDuffColorFilter(colorFilterColor, PorterDuff.Mode.SRC_IN)
        drawable.draw(canvas)
        return BitmapIconDrawable(bitmap)
    }

    /** The current icon shape (a 100x100 path) scaled to [px]. */
    private fun shapePath(px: Int): Path {
        val path = Path(IconManager.getShapePath() ?: IconManager.loadShapePath())
        path.transform(Matrix().apply { setScale(px / 100f, px / 100f) })
        return path
    }

    val iconDensity: Int get() = density
}
