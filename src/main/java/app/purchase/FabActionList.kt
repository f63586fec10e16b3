package app.purchase

import dralalio.launcher.core.AppComponent

/**
 * Settings screen for the floating action button, tied to either the tap or the swipe preference
 * key.
 */
class FabActionList(app: AppComponent, private val preferenceKey: String, item: ActionItem?) :
    SelectableItemsScreen(
        app, ItemOrigin.FAB,
        item?.let { ItemListUtils.getEntriesFor(it) } ?: ItemListUtils.emptyItems(),
        allowMultipleSelection = false, showInfoButton = true
    ) {

    private val searchBoxEnabled = app.homeController.getTextProvider().isSearchEnabled

    init {
        // Any other key throws IllegalArgumentException during construction, so selections never
        // land in an unrelated preference.
        require(
            preferenceKey == "dralalio.launcher.key.FAB_TAP_ACTION" || preferenceKey == "dralalio.launcher.key.FAB_SWIPE_ACTION"
        )
    }

    private val enabled: Boolean = searchBoxEnabled

    override fun isSelectable(): Boolean {
        return enabled
    }

    override fun onSelectionChanged(valuesToShow: MutableList<out ActionItem>) {
        val selected = ItemListUtils.singleSelected(valuesToShow)
        if (selected != null) {
            val editor = homeController.getPreferences().edit()
            // Stores the chosen item's model index under the key given at construction.
            editor.putInt(preferenceKey, selected.getItemModel().getIndex())
            editor.apply()
        }
        // Settings are saved even when nothing is selected.
        homeController.getSettings().save()
    }

    override fun sortAndTrim(values: List<ActionItem>): MutableList<ActionItem> {
        // Keeps apps with flag 0x40 (only while search is enabled) and the Google search apps
        val items = ArrayList(values.filter {
            (searchBoxEnabled && it is AppInfoItem && (it.flags and 0x40L) == 64L) ||
                    (it.itemKey == "com.google.android.googlequicksearchbox") || (it.itemKey == "com.google.android.apps.searchlite")
        })
        ItemListUtils.sortInPlace(items, FabActionComparator)
        // The four fixed entries take positions 0 to 3 in the order 1, 2, 3, 0, after sorting, so
        // they always lead the list.
        items.add(0, FabEntry(homeController, 1))
        items.add(1, FabEntry(homeController, 2))
        items.add(2, FabEntry(homeController, 3))
        items.add(3, FabEntry(homeController, 0))
        // At most 8 entries, so at most 4 sorted apps follow the fixed entries.
        return ListLimiter.take(items, 8)
    }


    override fun getExtraEntries(): Array<ExtraEntry> {
        return extraItems
    }

    private val extraItems = arrayOf<ExtraEntry>()

    // Orders by wider span, then taller span, then title, then loaded before unloaded.
    internal object FabActionComparator : Comparator<ActionItem> {
        override fun compare(o1: ActionItem, o2: ActionItem): Int {
            var result: Int
            result = o2.getSpanX() - o1.getSpanX() // Larger first
            if (result != 0) return result
            result = o2.getSpanY() - o1.spanY // Larger first
            if (result != 0) return result
            result = o1.title.compareTo(o2.title)
            if (result != 0) return result
            // Subtraction here cannot overflow for flag-sized values, unlike a general int
            // difference.
            result = o2.getItemModel().getIsLoaded() - o1.getItemModel().getIsLoaded()
            return result
        }
    }
}
