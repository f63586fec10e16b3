/*
 * Implements a picker screen where the user checks items into an ordered selection. The selection
 * starts as a copy of the given items. setItemSelected and canMove change it. Each change made
 * through setItemSelected calls the subclass hook onSelectionChanged, resends the app-bar title
 * and launches a rebuild of the rows. updateHsiListAndScrollbarAsync builds the row list and
 * scrollbar sections off the main path, then installs them on the screen. Subclasses supply
 * onSelectionChanged and may override the candidate filter, trimming, title and extra entries.
 */
package app.purchase

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.scrollbar.IconItem
import dralalio.launcher.scrollbar.ScrollbarSections
import dralalio.launcher.scrollbar.SectionType
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class SelectableItemsScreen(
    component: AppComponent,
    origin: ItemOrigin,
    private val items: List<ItemInfo>,
    private val reorderable: Boolean,
    private val singleSelect: Boolean = false,
) : BaseScreen(component, origin, allowedActions = arrayOf(4, 9)) {

    /**
     * Starts as a copy of the constructor items, so editing the selection leaves items untouched.
     * Its order is the display order of the selected rows and is what canMove rearranges.
     */
    private val mutableSelectedItems = ArrayList(items)
    /**
     * Returns the live list typed as read-only, not a snapshot, so holders see later selections
     * and swaps.
     */
    val selectedItems: List<ItemInfo> get() = mutableSelectedItems

    private var initialized = false

    private var showSuggestions = false

    /**
     * When true, candidates come from the suggested feed's snapshot; otherwise they are every
     * launcher item that passes canSelect.
     */
    open val isShowSuggestions: Boolean get() = showSuggestions

    open val isSelectable: Boolean = true

    open val extraEntries: Array<ExtraEntry> = arrayOf()

    private val selectedHeader = HeaderItem(context, R.drawable.ic_done_24dp)
    /**
     * Holds the candidate count from the last completed rebuild and stays 0 until the first
     * rebuild finishes.
     */
    var totalCount: Int = 0
        private set
    private val selectedSection = IconItem(tint(context, R.drawable.ic_done_24dp),
        component.context.getString(R.string.section_current_selection),
        SectionType.SELECTED)
    private val suggestionsSection = IconItem(tint(context, R.drawable.ic_light_bulb_24dp),
        component.context.getString(R.string.add_favorites_suggestions_title),
        SectionType.SUGGESTIONS)

    override fun bindView(view: View) {
        super.bindView(view)
        onSelectionChanged(selectedItems)
    }

    /** Shows the picker: its title goes to the app bar, its rows are built and handed over. */
    override fun onShow() {
        super.onShow()
        onPreload()
        appComponent.permissionChecks.dispatcher.sendAction(HomeAction.SET_TITLE, createTitle().text)
        appComponent.launch { updateHsiListAndScrollbarAsync() }
    }

    private fun notifySelectionChanged() {
        onSelectionChanged(selectedItems)
        appComponent.permissionChecks.dispatcher.sendAction(HomeAction.SET_TITLE, createTitle().text)
        appComponent.launch { updateHsiListAndScrollbarAsync() }
    }

    abstract fun onSelectionChanged(selected: List<ItemInfo>)

    /**
     * A repeated select of an already-selected item, or a deselect of an unselected one, changes
     * nothing and sends no notification.
     */
    fun setItemSelected(item: ItemInfo, selected: Boolean) {
        if (selected) {
            // In single-select mode the list is emptied first, so the contains check below always
            // fails. The item is then added and a notification fires even if it was already the
            // sole selection.
            if (singleSelect) {
                mutableSelectedItems.clear()
            }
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

    override var fab: HeaderItem? = selectedHeader

    open fun createTitle(): ScreenTitle {
        val count = selectedItems.size
        return ScreenTitle(appComponent.context.resources.getQuantityString(R.plurals.select_apps, count, count))
    }

    /**
     * The list is built on Dispatchers.Default. The assignments after withContext run back on the
     * launching coroutine's context. The rows go in this order: header, extra entries, selected
     * rows (reorderable when allowed), unselected candidates, then all candidates with their
     * checked state.
     */
    suspend fun updateHsiListAndScrollbarAsync() {
        val (visibleSections, suggestionCount) = withContext(Dispatchers.Default) {
            val suggestions: List<ItemInfo> = if (isShowSuggestions) {
                appComponent.feedManager.suggestedFeed.itemsSnapshot
            } else {
                appComponent.launcherModel.allItems()
                    .filter(::canSelect)
            }
            // Suggested and initially selected items that are not selected at the moment
            val unselectedItems = (sortAndTrim(suggestions) + items).distinct().filter { canSelect(it) && !selectedItems.contains(it) }
            val sections = ScrollbarSections(appComponent, suggestions.size + unselectedItems.size + 2).apply {
                addItem(ScrollbarHeader(appComponent, appComponent.layoutMetrics))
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
                // When isSelectable is false, the full candidate list is left out, and only the
                // trimmed unselected rows remain.
                if (isSelectable) {
                    for (item in suggestions) {
                        addItem(ItemRow(appComponent, item, this@SelectableItemsScreen,
                            mutableSelectedItems.contains(item), singleSelect = singleSelect, reorderable = false))
                    }
                }
            }
            Pair(sections, suggestions.size)
        }
        sectionItems = visibleSections.getVisibleSections()
        setHsiList(visibleSections.items)
        // Only a bound screen is reported to the scroll controller, because a rebuild can finish
        // after the view is gone.
        if (isBound()) appComponent.scrollController.onSectionChanged(this)
        this.totalCount = suggestionCount
        // The title reads totalCount, so it is sent again once the count is known.
        if (isBound()) appComponent.permissionChecks.dispatcher.sendAction(HomeAction.SET_TITLE, createTitle().text)
    }

    open fun canSelect(item: ItemInfo): Boolean = true

    /**
     * Sorts by wider spanX first, then taller spanY, then title ascending, then higher rank. For
     * example, spanX 2 against 1 gives 1 - 2 = -1, so the wider item comes first.
     */
    private object ItemComparator : Comparator<ItemInfo> {
        override fun compare(a: ItemInfo, b: ItemInfo): Int {
            // Larger first
            var result = b.getSpanX() - a.getSpanX()
            if (result != 0) return result
            result = b.getSpanY() - a.getSpanY()
            if (result != 0) return result
            result = a.getTitle().compareTo(b.getTitle())
            if (result != 0) return result
            return b.rank - a.rank
        }
    }

    /**
     * Sorts a copy and keeps at most the first 8. A list of 5 comes back whole, only reordered.
     */
    protected open fun sortAndTrim(list: List<ItemInfo>): List<ItemInfo> =
        list.toMutableList().apply {
            sortWith(ItemComparator)
        }.take(8)

    /**
     * Allows a move only between two TextRowItem rows whose items are both currently selected.
     * When allowed, it performs the move itself by swapping the visible rows and the matching
     * selection entries, then tells the workspace.
     */
    override fun canMove(from: Int, to: Int): Boolean {
        if (!reorderable) return false
        val rows = hsiList()
        val fromItem = rows[from] as? TextRowItem ?: return false
        val toItem = rows[to] as? TextRowItem ?: return false

        // Indices are read before the membership check. An item that is not selected yields -1,
        // which the next check rejects before any swap.
        val fromIndex = mutableSelectedItems.indexOf(fromItem.item)
        val toIndex = mutableSelectedItems.indexOf(toItem.item)

        if (!mutableSelectedItems.contains(fromItem.item) || !mutableSelectedItems.contains(toItem.item)) {
            return false
        }
        Collections.swap(rows, from, to)
        Collections.swap(mutableSelectedItems, fromIndex, toIndex)
        workspace().notifyItemsMoved(from, to)
        return true
    }

    /**
     * Called from onShow, so the first show reports the starting selection once. Later shows
     * return true without notifying.
     */
    fun onPreload(): Boolean {
        // The first preload only reports the starting selection and returns false.
        if (!initialized) {
            initialized = true
            onSelectionChanged(selectedItems)
            return false
        }
        return true
    }

    /** Title of the picker's app bar; [actionCount] is the number of app bar actions. */
    class ScreenTitle(val text: CharSequence, val actionCount: Int = 0)

    companion object
}

/** The picker's section icon. */
private fun tint(context: Context, res: Int): Drawable = context.getDrawable(res)!!.mutate()
