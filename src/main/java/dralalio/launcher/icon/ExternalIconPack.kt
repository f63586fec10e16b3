/*
 * Reads an icon pack's appfilter XML in one forward pass and builds an IconPack from it. Item tags
 * fill a component-to-drawable map, and the iconback, iconmask, iconupon and scale tags set the
 * fallback layers and scale factor.
 */
package dralalio.launcher.icon

import android.content.Context
import org.xmlpull.v1.XmlPullParser

/**
 * An installed icon-pack app: its appfilter maps components ("ComponentInfo{pkg/cls}") to drawable
 * names and gives the back, mask and front layers and the scale for unmapped icons.
 */
object ExternalIconPack {
    fun load(context: Context, packageName: String): IconPack {
        val resources = context.packageManager.getResourcesForApplication(packageName)
        // Throws when neither res/xml nor assets holds an appfilter, so callers must expect an
        // IllegalArgumentException for such packs.
        val parser = IconPackXml.findXml(context, resources, packageName, "appfilter")
            ?: throw IllegalArgumentException("No appfilter in $packageName")
        val componentIcons = HashMap<String, String>()
        var back: String? = null
        var mask: String? = null
        var front: String? = null
        var scale = 1f
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            // For the layer and scale tags, a missing or unparsable attribute keeps the earlier
            // value, so scale stays 1f when factor is absent or not a number.
            when (parser.name) {
                "item" -> {
                    val component = parser.getAttributeValue(null, "component")
                    val drawable = parser.getAttributeValue(null, "drawable")
                    // An item without both attributes is skipped, and a repeated component keeps
                    // the last drawable seen.
                    if (component != null && drawable != null) componentIcons[component] = drawable
                }
                "iconback" -> back = parser.getAttributeValue(null, "img1") ?: back
                "iconmask" -> mask = parser.getAttributeValue(null, "img1") ?: mask
                "iconupon" -> front = parser.getAttributeValue(null, "img1") ?: front
                "scale" -> scale = parser.getAttributeValue(null, "factor")?.toFloatOrNull() ?: scale
            }
        }
        return IconPack(context, resources, packageName, componentIcons, back, front, mask, scale)
    }
}
