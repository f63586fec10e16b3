package app.purchase

import android.content.Context
import android.content.SharedPreferences
import android.view.View
import dralalio.launcher.core.AppComponent
import dralalio.launcher.scrollbar.ScrollbarSections

/**
 * A screen of the workspace (home, all apps, search, the pickers): the rows it shows in the
 * workspace's tile list and the hooks WorkspacePresenter calls when it switches screens.
 * BaseScreen is the same base under another name.
 *
 * Switching: the old screen gets onHide (and onDeactivate while the home is visible), the new
 * one onActivate (while visible) and onShow, which hands its rows to the list.
 */
abstract class Section(
    val appComponent: AppComponent,
    val origin: ItemOrigin,
    val allowedActions: Array<Int> = emptyArray(),
    val parent: Section? = null
) {
    private var rows: MutableList<ExtraEntry> = ArrayList()

    val launcher: AppComponent
        get() = appComponent

    val context: Context
        get() = appComponent.context

    val preferences: SharedPreferences
        get() = appComponent.preferences

    fun appComponent(): AppComponent = appComponent

    fun context(): Context = context

    /** The workspace that shows this screen. */
    fun workspace(): WorkspacePresenter = appComponent.settings

    /** The FAB image of this screen, or null for none. */
    open var fabIcon: HeaderItem? = null

    open var fab: HeaderItem?
        get() = fabIcon
        set(value) {
            fabIcon = value
        }

    /** Puts the screen's rows into the list when it is the current screen. */
    fun attach() {
        if (isBound()) workspace().addItems(rows, false)
    }

    val fabImage: HeaderItem?
        get() = fab

    /** The FAB blends into the background instead of standing out in the accent colour. */
    open val blendFabWithBackground: Boolean
        get() = false

    open val fabRequired: Boolean
        get() = false

    open val showStackedWidgets: Boolean
        get() = false

    /** Scrollbar sections of the rows (empty for none). */
    var sectionItems: List<ScrollbarSections.Section> = emptyList()

    open val isLoading: Boolean
        get() = false

    fun hsiList(): MutableList<ExtraEntry> = rows

    /** Replaces the rows; a screen on show hands them to the list at once. */
    fun setHsiList(list: MutableList<ExtraEntry>) {
        rows = list
        if (isBound()) workspace().addItems(rows, false)
    }

    fun getItems(): List<ExtraEntry> = rows

    fun isEmpty(): Boolean = rows.isEmpty()

    open fun getId(): Int = origin.ordinal

    /** True while this is the workspace's current screen, so its rows are the list's. */
    fun isBound(): Boolean = workspace().isCurrentScreen(this)

    /** True while the home activity is started. */
    fun isShown(): Boolean = workspace().isVisible

    open fun onShow() {
        workspace().addItems(rows, true)
        onAttach()
        onEnter()
    }

    open fun onHide() {
        onLeave()
        onDetach()
    }

    /** The screen became the current one. */
    open fun onEnter() {}

    /** The screen stops being the current one. */
    open fun onLeave() {}

    open fun onActivate() {}

    open fun onDeactivate() {}

    /** True when the screen handled back itself. */
    open fun onBackPressed(): Boolean = false

    open fun onDestroy() {}

    /** The grid layout setting changed; the list has taken its new columns. */
    open fun onGridChanged(settings: GridSettings) {}

    open fun canBeRemoved(): Boolean = true

    open fun canMove(from: Int, to: Int): Boolean = false

    open fun handleClick(view: View) {}

    open fun bindView(view: View) {}

    open fun hasView(view: View): Boolean = false

    /** Items of feed [i] (favourites, most used...) were replaced. */
    open fun onRankingUpdated(i: Int, newApps: List<ItemInfo>, addedApps: List<ItemInfo>, changedApps: Collection<ItemInfo>, removedApps: Collection<ItemInfo>) {}

    /** [item] joined feed [i]. */
    open fun onItemAdded(i: Int, item: ItemInfo) {}

    /** [item] left feed [i]. */
    open fun onItemRemoved(i: Int, item: ItemInfo) {}

    /** The screen's rows went into the list (on show). */
    open fun onAttach() {}

    /** The screen's rows left the list (on hide). */
    open fun onDetach() {}

    /** The model's items changed while this screen is shown. */
    open fun onUpdate(items: MutableList<out ActionItem>?, added: MutableList<out ActionItem>?, removed: MutableList<out ActionItem>?) {}

    /** The FAB's tap, as its icon ([fab]) shows; by default back to home. */
    open fun onFabClick(from: View) {
        workspace().forceScreenChange()
    }

    /** The FAB's long press. */
    open fun onShowPopup(view: View) {}

    /** The FAB's upward fling; true when it ran an action. */
    open fun onFabSwipe(tile: View): Boolean = false

    /** Apps whose notifications changed: their rows on the list redraw (their dot). */
    open fun updatePending(owners: List<ControllerKey>) {
        if (!isBound()) return
        workspace().adapter.tiles.forEachIndexed { i, row ->
            if (row is Bindable && row.bindKey.itemDescriptor in owners) workspace().refreshItem(i)
        }
    }
}

typealias BaseScreen = Section
