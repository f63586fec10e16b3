/*
 * Holds an icon resource and its drawable, labelled by package name.
 */
package dralalio.launcher.icon

import android.graphics.drawable.Drawable

class AppIconItem(val info: IconResource, val drawable: Drawable) : LabelProvider() {
    private val key = info.packageName
    override val label: String
        get() = key
}
