/*
 * Reads an icon pack's drawable XML from another package's Resources and turns its category and
 * item tags into icon resources. loadIconList parses on the IO dispatcher. It resolves category
 * titles through resolveString and item drawables through resolveId, emits icons in batches, then
 * emits the category list. loadDrawable and loadDrawableById fetch single drawables and return
 * null on failure. Errors are logged or reported, not propagated.
 */
package dralalio.launcher.icon

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import app.purchase.logError
import app.purchase.CrashReporter.report as reportToCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import org.xmlpull.v1.XmlPullParser

open class IconPackData(
    protected val context: Context,
    val resources: Resources,
    val packageName: String
) {
    // Resolves "@id" or "@type/name" references to a string; anything else is returned unchanged.
    private fun resolveString(resources: Resources, str: String): String {
        return try {
            if (!str.startsWith("@")) {
                return str
            }
            val resourceIdStr = str.substring(1)
            try {
                // The numeric form, such as "@2131230720", is used as an id directly. Non-numeric
                // text throws NumberFormatException and goes on to the type/name lookup.
                val resourceId = resourceIdStr.toInt()
                resources.getString(resourceId)
            } catch (e: NumberFormatException) {
                // For "@string/pack_title", parts is ["string", "pack_title"]. If getIdentifier
                // finds nothing it returns 0, getString(0) throws, and the outer catch returns the
                // raw text.
                val parts = resourceIdStr.split('/').dropLastWhile { it.isEmpty() }.toTypedArray()
                check(parts.size >= 2)
                val type = parts[0]
                val name = parts[1]
                val id = resources.getIdentifier(name, type, packageName)
                resources.getString(id)
            } catch (e: Resources.NotFoundException) {
                val parts = resourceIdStr.split('/').dropLastWhile { it.isEmpty() }.toTypedArray()
                check(parts.size >= 2)
                val type = parts[0]
                val name = parts[1]
                val id = resources.getIdentifier(name, type, packageName)
                resources.getString(id)
            }
        } catch (e: Exception) {
            str
        }
    }

    // Resolves "@id" or "@type/name" references; a plain value is looked up as a drawable name.
    private fun resolveId(resources: Resources, str: String?): Int {
        return try {
            if (str == null) {
                return 0
            }
            // A value without "@" fails this check, and the handler below looks it up as a
            // drawable name; "ic_camera" becomes getIdentifier("ic_camera", "drawable",
            // packageName).
            check(str.startsWith("@"))
            val resourceIdStr = str.substring(1)
            try {
                // A numeric id is returned without checking that the resource exists.
                resourceIdStr.toInt()
            } catch (e: NumberFormatException) {
                val parts = resourceIdStr.split('/').dropLastWhile { it.isEmpty() }.toTypedArray()
                check(parts.size >= 2)
                val resourceType = parts[0]
                val resourceName = parts[1]
                resources.getIdentifier(resourceName, resourceType, packageName)
            }
        } catch (e: IllegalStateException) {
            resources.getIdentifier(str, "drawable", packageName)
        }
    }

    fun loadDrawable(name: String): Drawable? {
        val id = try {
            resources.getIdentifier(name, "drawable", packageName)
        } catch (e: Exception) {
            logError(e)
            0
        }
        // getIdentifier returns 0 when no such drawable exists, and 0 also marks a lookup that
        // threw.
        if (id == 0) return null
        return loadDrawableById(id)
    }

    fun loadDrawableById(id: Int): Drawable? {
        return try {
            resources.getDrawable(id, null)
        } catch (_: Resources.NotFoundException) {
            null
        } catch (e: Exception) {
            logError(e)
            null
        }
    }

    fun loadIconList(): Flow<IconListState> = flow<IconListState> {
        val icons = mutableListOf<IconResource>()
        val categories = mutableListOf<IconPackEntry>()
        var category: IconPackEntry? = null
        try {
            // A null parser ends the flow without any emission, so collectors receive neither
            // icons nor categories.
            val parser = IconPackXml.findXml(
                context,
                resources,
                packageName, "drawable"
            ) ?: return@flow

            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue

                val tag = parser.name ?: continue
                when (tag) {
                    "category" -> {
                        val title = parser.getAttributeValue(null, "title")
                        category = IconPackEntry(resolveString(resources, title))
                        // Later items attach to the most recently opened category; items before
                        // any category go only to the flat list.
                        categories.add(category)
                        continue
                    }

                    "item" -> {
                        val iconId =
                            resolveId(resources, parser.getAttributeValue(null, "drawable"))
                        // Unresolvable drawable references are dropped entirely.
                        if (iconId == 0) continue
                        val resource = IconResource(this@IconPackData, iconId)
                        category?.addIcon(resource)
                        icons.add(resource)
                        // Emit large packs in batches
                        if (icons.size > 1000) {
                            // The list is copied before clear so the emitted batch stays intact;
                            // each batch holds 1001 icons because the test is > 1000.
                            emit(IconListState.Icons(ArrayList(icons)))
                            icons.clear()
                        }
                    }
                }
            }

            // The final Icons holds the remainder and may be empty. For 2500 items the emissions
            // are 1001, 1001 and 498 icons, then the categories.
            emit(IconListState.Icons(ArrayList(icons)))
            emit(IconListState.Categories(categories))

        } catch (e: Exception) {
            // A failure stops parsing; batches already emitted remain, and the flow completes
            // normally without Categories.
            reportToCrashlytics(e)
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Each Icons carries only the icons added since the previous batch; Categories arrives at most
     * once, after all icons.
     */
    sealed class IconListState {
        class Icons(val items: List<IconResource>): IconListState()
        class Categories(val categories: MutableList<IconPackEntry>): IconListState()
    }
}
