/*
 * Replaces every app's icon with a plain dot. loadIcon draws the app's own icon to a bitmap,
 * shrinks it to an 8×8 sample, averages the colour of the sample's opaque pixels and paints an
 * oval in that colour, the same size as the source bitmap.
 */
package dralalio.launcher.icon

import android.content.Context
import android.content.pm.LauncherActivityInfo
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import app.purchase.IconRequest

/**
 * The built-in "~dots~" pack: every app is drawn as a dot in the average colour of its own icon.
 */
class DotsIconPack(context: Context) : IconPack(
    context, context.resources, context.packageName, emptyMap(), null, null, null, 1f
) {
    override fun loadIcon(info: LauncherActivityInfo, request: IconRequest): Drawable? {
        val bitmap = IconManager.toBitmap(info.getIcon(0)) ?: return null
        val small = android.graphics.Bitmap.createScaledBitmap(bitmap, 8, 8, true)
        var r = 0L
        var g = 0L
        var b = 0L
        var n = 0L
        for (x in 0 until small.width) for (y in 0 until small.height) {
            val c = small.getPixel(x, y)
            // Pixels with alpha under 128, such as transparent corners, would pull the average
            // towards black, so they are skipped.
            if (Color.alpha(c) < 128) continue
            r += Color.red(c); g += Color.green(c); b += Color.blue(c); n++
        }
        // The means are integers: two pixels (200,0,0) and (100,50,0) give (150,25,0). An icon
        // with no opaque sample gives grey.
        val color = if (n == 0L) Color.GRAY else Color.rgb((r / n).toInt(), (g / n).toInt(), (b / n).toInt())
        return ShapeDrawable(OvalShape()).apply {
            paint.color = color
            intrinsicWidth = bitmap.width
            intrinsicHeight = bitmap.height
        }
    }
}
