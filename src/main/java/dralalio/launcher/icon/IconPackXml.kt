/*
 * Finds a named XML file in an icon pack, preferring a compiled res/xml resource and falling back
 * to a raw file in the pack's assets.
 */
package dralalio.launcher.icon

import android.content.Context
import android.content.res.Resources
import android.util.Xml
import org.xmlpull.v1.XmlPullParser

/**
 * Opens an XML file of an icon pack: res/xml/<name>.xml, else assets/<name>.xml.
 */
object IconPackXml {
    fun findXml(context: Context, resources: Resources, packageName: String, name: String): XmlPullParser? {
        val id = resources.getIdentifier(name, "xml", packageName)
        // getIdentifier gives 0 when no such resource exists.
        if (id != 0) return resources.getXml(id)
        return try {
            val packageContext = if (packageName == context.packageName) context else context.createPackageContext(packageName, 0)
            Xml.newPullParser().apply { setInput(packageContext.assets.open("$name.xml"), "UTF-8") }
        } catch (e: Exception) {
            null
        }
    }
}
