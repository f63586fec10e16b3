package app.purchase

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.scrollbar.IconItem
import dralalio.launcher.scrollbar.ScrollbarSections
import dralalio.launcher.scrollbar.SectionType
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

abstract class SelectableItemsScreen(
    component: AppComponent,
    origin: ItemOrigin,
    private val items: List<ItemInfo>,
    private val reorderable: Boolean,
    private val singleSelect: Boolean = false,
) : BaseScreen(component, origin, allowedActions = arrayOf(4, 9)) {

    /**
     * The selection starts as a copy of every item passed in, so all of them begin selected and
     * later changes never touch items.
     */
    private val mutableSelectedItems = ArrayList(items)
    val selectedItems: List<ItemInfo> get() = mutableSelectedItems

    private var initialized = false

    private var showSuggestions = false

    open val isShowSuggestions: Boolean get() = showSuggestions

    open val isSelectable: Boolean = true

    open val extraEntries: Array<ExtraEntry> = arrayOf()

    private val selectedHeader = HeaderItem(context, R.drawable.ic_done_24dp)
    var selectedCount: Int = 0
        private set
    private val selectedSection = IconItem(tint(context, R.drawable.ic_done_24dp),
        component.context.getString(R.string.section_current_selection),
        SectionType.SELECTED)
    private val suggestionsSection = IconItem(tint(context, R.drawable.ic_light_bulb_24dp),
        component.context.getString(R.string.add_favorites_suggestions_title),
        SectionType.SUGGESTIONS)

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        onSelectionChanged(selectedItems)
    }

    abstract fun onSelectionChanged(selected: List<ItemInfo>)

    fun setItemSelected(item: ItemInfo, selected: Boolean) {
        if (selected) {
            // In single-select mode the old choice is dropped first, so at most one item is ever
            // selected.
            if (singleSelect) {
                mutableSelectedItems.clear()
            }
            // A repeated select of an item already chosen adds no duplicate and sends no change
            // notice.
            if (!mutableSelectedItems.contains(item)) {
                mutableSelectedItems.add(item)
                notifySelectionChanged()
            }
        } else if (!singleSelect) {
            if (mutableSelectedItems.remove(item)) {
                notifySelectionChanged()
            }
        }
    }

    override val header get() = selectedHeader

    override fun createTitle(): ScreenTitle {
        val count = selectedItems.size
        return ScreenTitle(appComponent.context.resources.getQuantityString(R.plurals.select_apps, count, count))
    }

    override suspend fun updateHsiListAndScrollbarAsync() {
        // The rows are built on Dispatchers.Default; setItems and the section update run after
        // withContext returns, back on the caller's context.
        val (visibleSections, selectedCount) = withContext(Dispatchers.Default) {
            val suggestions: List<ItemInfo> = if (isShowSuggestions) {
                appComponent.textProviderHolder.suggestedItems
            } else {
                appComponent.gestureHandler.listSource.items
                    .filter(::canSelect)
            }
            // Suggested and initially selected items that are not selected at the moment
            val unselectedItems = (sortAndTrim(suggestions) + items).filter { canSelect(it) && !selectedItems.contains(it) }
            // The size is only a starting capacity; the two extra slots cover the header and the
            // first extra entry.
            val sections = ScrollbarSections(appComponent, suggestions.size + unselectedItems.size + 2).apply {
                addItem(ScrollbarHeader(appComponent, appComponent.widgetManager.database))
                for (extra in extraEntries) {
                    addItem(extra)
                }
                for (item in this@SelectableItemsScreen.selectedItems) {
                    addItem(ItemRow(appComponent, item, this@SelectableItemsScreen,
                        true, ItemIds.stableId(item), selectedSection, singleSelect,
                        reorderable))
                }
                for (item in unselectedItems) {
                    addItem(ItemRow(appComponent, item, this@SelectableItemsScreen,
                        false, ItemIds.stableId(item), suggestionsSection, singleSelect, false))
                }
                if (isSelectable) {
                    for (item in suggestions) {
                        addItem(ItemRow(appComponent, item, this@SelectableItemsScreen,
                            mutableSelectedItems.contains(item), singleSelect = singleSelect, reorderable = false))
                    }
                }
            }
            Pair(sections, suggestions.size)
        }
        setItems(visibleSections.items)
        setVisibleSections(visibleSections.visibleSections)
        this.selectedCount = selectedCount
    }

    open fun canSelect(item: ItemInfo): Boolean = true

    private object ItemComparator : Comparator<ItemInfo> {
        override fun compare(a: ItemInfo, b: ItemInfo): Int {
            // Larger first
            var result = b.spanX - a.spanX
            if (result != 0) return result
            result = b.spanY - a.spanY
            if (result != 0) return result
            result = a.title.compareTo(b.title)
            if (result != 0) return result
            return b.itemModel.rank - a.itemModel.rank
        }
    }

    protected open fun sortAndTrim(list: List<ItemInfo>): List<ItemInfo> =
        list.toMutableList().apply {
            sortWith(ItemComparator)
        }.take(8)

    override fun onMove(from: Int, to: Int): Boolean {
        if (!reorderable) return false
        val fromItem = rows[from] as? TextRowItem ?: return false
        val toItem = rows[to] as? TextRowItem ?: return false

        val fromIndex = mutableSelectedItems.indexOf(fromItem.item)
        val toIndex = mutableSelectedItems.indexOf(toItem.item)

        // Only rows whose items are both in the selection may be swapped; unselected rows never
        // move.
        if (!mutableSelectedItems.contains(fromItem.item) || !mutableSelectedItems.contains(toItem.item)) {
            return false
        }
        // The rows and the selection are swapped together so the on-screen order and the selection
        // order stay in step.
        Collections.swap(rows, from, to)
        Collections.swap(mutableSelectedItems, fromIndex, toIndex)
        adapter.notifyItemMoved(from, to)
        return true
    }

    override fun onPreload(): Boolean {
        // The first preload only reports the starting selection and returns false, skipping the
        // base preload that one time.
        if (!initialized) {
            initialized = true
            onSelectionChanged(selectedItems)
            return false
        }
        return super.onPreload()
    }

    companion object
}
