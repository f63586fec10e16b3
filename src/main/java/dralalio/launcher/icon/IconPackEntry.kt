package dralalio.launcher.icon

/**
 * One category of an icon pack's drawable list (the pack's drawable.xml), with its icons in order.
 */
class IconPackEntry(val title: String, private val icons: MutableList<IconResource> = ArrayList()) {
    val items: List<IconResource> get() = icons

    fun addIcon(icon: IconResource) {
        icons.add(icon)
    }
}
