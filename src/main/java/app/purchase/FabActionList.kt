/*
 * Offers a single-select, fixed-order list of actions for the floating button and stores the
 * chosen item's index under the given preference key. sortAndTrim filters and orders the
 * candidates and puts four fixed entries in front; onSelectionChanged saves a choice only when
 * exactly one item is selected.
 */
package app.purchase

import dralalio.launcher.core.AppComponent

class FabActionList(app: AppComponent, private val preferenceKey: String, item: ActionItem?) :
    SelectableItemsScreen(
        app, ItemOrigin.FAB,
        item?.let { listOf(it) } ?: emptyList(),
        reorderable = false, singleSelect = true
    ) {

    // Read once at construction, so whether items can be selected does not follow later changes to
    // the preference.
    private val searchBoxEnabled = app.preferences.getBoolean("dralalio.launcher.key.HOME_SEARCH", false)

    init {
        // Only the tap and swipe action keys are accepted; any other key makes construction throw
        // IllegalArgumentException.
        require(
            preferenceKey == "dralalio.launcher.key.FAB_TAP_ACTION" || preferenceKey == "dralalio.launcher.key.FAB_SWIPE_ACTION"
        )
    }

    private val enabled: Boolean = searchBoxEnabled

    override val isSelectable: Boolean
        get() = enabled

    override fun onSelectionChanged(valuesToShow: List<ActionItem>) {
        val selected = valuesToShow.singleOrNull()
        if (selected != null) {
            val editor = appComponent.preferences.edit()
            editor.putInt(preferenceKey, selected.itemModel.getIndex())
            editor.apply()
        }
    }

    override fun sortAndTrim(values: List<ActionItem>): List<ActionItem> {
        // Keeps apps with flag 0x40 (only while search is enabled) and the Google search apps
        val items = ArrayList(values.filter {
            (searchBoxEnabled && it is AppInfoItem && (it.flags and 0x40L) == 64L) ||
                    (it.itemKey == "com.google.android.googlequicksearchbox") || (it.itemKey == "com.google.android.apps.searchlite")
        })
        items.sortWith(FabActionComparator)
        // The four fixed entries always come first, so at most four filtered items survive the cut
        // to eight.
        items.add(0, FabEntry(appComponent, 1))
        items.add(1, FabEntry(appComponent, 2))
        items.add(2, FabEntry(appComponent, 3))
        items.add(3, FabEntry(appComponent, 0))
        return items.take(8)
    }


    override val extraEntries: Array<ExtraEntry>
        get() = extraItems

    private val extraItems = arrayOf<ExtraEntry>()

    internal object FabActionComparator : Comparator<ActionItem> {
        override fun compare(o1: ActionItem, o2: ActionItem): Int {
            var result: Int
            // When both spans tie, the order falls back to title, then to cached icons before
            // uncached ones.
            result = o2.getSpanX() - o1.getSpanX() // Larger first
            if (result != 0) return result
            result = o2.getSpanY() - o1.getSpanY() // Larger first
            if (result != 0) return result
            result = o1.getTitle().compareTo(o2.getTitle())
            if (result != 0) return result
            result = o2.isIconCached.compareTo(o1.isIconCached)
            return result
        }
    }
}
