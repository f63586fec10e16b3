/*
 * Builds a pack-styled square icon in layers: the background first, then the app drawable shrunk
 * by the pack's scale and centred, with the mask shape erased from it, then the foreground on top.
 * Layer resources are resolved by name in the pack's package once, at construction. render returns
 * null when the pack defines none of the three layers, or when the bitmap cannot be allocated.
 */
package dralalio.launcher.icon

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import androidx.core.content.res.ResourcesCompat
import app.purchase.BitmapIconDrawable

class IconRenderer(private val iconPack: IconPack, private val size: Int) {
    private val height: Int = size
    private val scale: Float = iconPack.scale
    private var scaledWidth: Float = size * scale
    private var scaledHeight: Float = size * scale
    /**
     * Centres the scaled icon; for example, size 100 and scale 0.8 give width 80 and offset 10.
     */
    private var offsetX: Float = (size - scaledWidth) / 2
    private var offsetY: Float = (size - scaledHeight) / 2
    private val resources: Resources = iconPack.resources

    private val backDrawable: Drawable?
    private val frontDrawable: Drawable?
    private val maskBitmap: Bitmap?

    private val empty: Boolean
        get() = backDrawable == null && maskBitmap == null && frontDrawable == null

    private fun resolveResourceId(name: String): Int {
        return resources.getIdentifier(name, "drawable", iconPack.packageName)
    }

    private fun renderMasked(context: Context, drawable: Drawable, width: Int, height: Int): Drawable {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas()
        canvas.setBitmap(bitmap)
        // The icon is drawn into its own bitmap so that the mask erases only icon pixels and not
        // the background layer.
        drawable.setBounds(offsetX.toInt(), offsetY.toInt(), (scaledWidth + offsetX).toInt(), (scaledHeight + offsetY).toInt())
        drawable.draw(canvas)
        if (maskBitmap != null) {
            // Cut the mask shape out of the drawn icon
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
            // The mask is stretched to the full bitmap size, whatever the icon's scaled bounds.
            canvas.drawBitmap(Bitmap.createScaledBitmap(maskBitmap, width, height, false), 0f, 0f, paint)
        }
        return BitmapDrawable(context.resources, bitmap)
    }

    private fun loadDrawable(name: String): Drawable? {
        try {
            val id = resolveResourceId(name)
            // A name that does not resolve raises NotFoundException, which is caught so that layer
            // is simply absent.
            return ResourcesCompat.getDrawable(resources, id, null)
        } catch (e: Resources.NotFoundException) {
        }
        return null
    }

    fun render(context: Context, drawable: Drawable): Drawable? {
        // When there are no layers to apply, null is returned instead of a restyled copy.
        if (empty) return null
        val bitmap: Bitmap
        try {
            bitmap = Bitmap.createBitmap(size, height, Bitmap.Config.ARGB_8888)
        } catch (e: OutOfMemoryError) {
            return null
        }

        val canvas = Canvas(bitmap)
        // The drawing order matters: background, then masked icon, then foreground over both.
        backDrawable?.draw(canvas)

        drawable.setBounds(offsetX.toInt(), offsetY.toInt(), (scaledWidth + offsetX).toInt(), (scaledHeight + offsetY).toInt())
        val masked = renderMasked(context, drawable, size, height)
        masked.setBounds(0, 0, size, height)
        masked.draw(canvas)
        frontDrawable?.draw(canvas)
        return BitmapIconDrawable(bitmap)
    }

    init {
        // The bounds are fixed to the full square here, so render can draw the layer directly.
        backDrawable = if (iconPack.backgroundName != null) {
            loadDrawable(iconPack.backgroundName)?.apply { setBounds(0, 0, size, size) }
        } else {
            null
        }
        frontDrawable = if (iconPack.foregroundName != null) {
            loadDrawable(iconPack.foregroundName)?.apply { setBounds(0, 0, size, size) }
        } else {
            null
        }
        // decodeResource yields null if the image cannot be decoded, which leaves masking off.
        maskBitmap = iconPack.maskName?.let {
            BitmapFactory.decodeResource(resources, resolveResourceId(it))
        }
    }
}
