/*
 * Pairs an icon pack resource id with its package and entry name.
 */
package dralalio.launcher.icon

class IconResource(iconPack: IconPackData, val resId: Int) {
    val packageName = iconPack.packageName
    val entryName = try {
        // Entry name falls back to empty when the lookup fails or returns null.
        iconPack.resources.getResourceEntryName(resId) ?: ""
    } catch (e: Exception) {
        ""
    }
}
