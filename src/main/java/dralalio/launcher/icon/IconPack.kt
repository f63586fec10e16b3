/*
 * Maps each launcher activity's component name to a drawable name in this resource package, and
 * loads that drawable as the activity's icon. It returns null when the activity has no mapping. It
 * also hands out one shared IconRenderer, which is built from the pack's background, foreground,
 * mask and scale settings.
 */
package dralalio.launcher.icon

import android.content.Context
import android.content.pm.LauncherActivityInfo
import android.content.res.Resources
import android.graphics.drawable.Drawable

import app.purchase.IconRequest

open class IconPack(
    context: Context,
    resources: Resources,
    packageName: String,
    private val componentIcons: Map<String, String>,
    val backgroundName: String?,
    val foregroundName: String?,
    val maskName: String?,
    val scale: Float
) : BaseIconPack(context, resources, packageName) {

    private var sizedIconCache: IconRenderer? = null

    // The renderer is created once; later calls return it whatever size they ask for
    @Synchronized
    fun getSizedIcon(size: Int): IconRenderer {
        sizedIconCache?.let { return it }
        return IconRenderer(this, size).also { sizedIconCache = it }
    }

    open fun loadIcon(info: LauncherActivityInfo, request: IconRequest): Drawable? {
        // The lookup key is the full component name string, so each activity is mapped separately.
        val componentName = componentIcons[info.componentName.toString()]
        return if (componentName != null) loadDrawable(componentName) else null
    }
}
