package app.purchase

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import dralalio.launcher.core.AppComponent
import dralalio.launcher.notification.NotificationItem
import dralalio.launcher.widget.WidgetsScreen
import dralalio.launcher.util.ChangeTracker
import dralalio.launcher.util.SwitchCaseException

class WorkspacePresenter(
    private val launcher: AppComponent
) : SectionsChangeListener, HomeActionDispatcher.Listener {

    val adapter: TileAdapter = TileAdapter(launcher)

    val touchCallback: ItemTouchHelper.Callback = TileTouchCallback(0, 0, adapter)

    /** The grid layout setting (Look): home's app tiles in columns. */
    val isGridLayoutEnabled: Boolean
        get() = launcher.preferences.getBoolean("dralalio.launcher.key.GRID_LAYOUT", false)

    /** Columns of the home list: [GRID_COLUMNS] with the grid layout, else one. */
    fun columnCount(): Int = if (isGridLayoutEnabled) GRID_COLUMNS else 1

    private var clockSpan = 1

    fun setClockSpan(span: Int) {
        clockSpan = span
    }

    fun clampClockSpan(span: Int): Int = span.coerceIn(1, columnCount())

    /** The clock alone spans the whole row. */
    fun defaultClockSpan(): Int = columnCount()

    /** Stores the clock's span, which a clock swapped beside the widget is laid out with. */
    fun saveClockSpan() {
        launcher.preferences.edit().putInt("dralalio.launcher.key.CLOCK_SPAN", clockSpan).apply()
    }

    fun clockSpan(): Int = launcher.preferences.getInt("dralalio.launcher.key.CLOCK_SPAN", columnCount())

    /** Each row takes its own span of the grid's columns; one outside them takes the whole row. */
    val spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            val columns = columnCount()
            return adapter.tiles.getOrNull(position)?.getSpanCount()?.takeIf { it in 1..columns } ?: columns
        }
    }

    lateinit var allAppsScreen: AllAppsScreen
        private set

    lateinit var homeScreen: HomeScreen
        private set

    lateinit var screen: Section
        private set

    val callbacks = ChangeTracker<LauncherEvent>()

    /** The home activity's router while the home exists; told when the screen changes. */
    var host: LauncherRouter? = null

    /** True while the home activity is started. */
    var isVisible: Boolean = false

    var screenLocked: Boolean = false

    private var updating = false

    private val pendingOwners = mutableListOf<NotificationOwner>()

    private val handler = Handler(Looper.getMainLooper())

    private fun refreshNotificationRows(currentTime: Long) {
        adapter.tiles.forEachIndexed { index, item ->
            // Notification rows show their age, so each tick rebinds them.
            if (item is NotificationItem) {
                adapter.notifyItemChanged(index, 3)
            }
        }
    }

    /**
     * Order matters: the old screen is hidden and deactivated before the swap, then the host is
     * told, then the new screen is activated and shown. The re-entry guard covers the middle
     * steps, so a screen that switches again from onShow is allowed but one switching from
     * onActivate throws.
     */
    private fun transitionTo(ui: Section) {
        if (updating) throw IllegalArgumentException("Updated screen during screen transition")

        updating = true

        screen.onHide()

        if (screen.isShown()) screen.onDeactivate()

        this.screen = ui

        host?.onScreenChanged()

        if (screen.isShown()) screen.onActivate()

        updating = false

        screen.onShow()
        launcher.scrollController.onSectionChanged(screen)
        launcher.scrollController.setVisible()
    }

    // Hands the collected owners to both screens in one batch on the main thread.
    private val refresher = Runnable {
        homeScreen.updatePending(pendingOwners)
        allAppsScreen.updatePending(pendingOwners)
        pendingOwners.clear()
    }

    override fun onRefresh() {

    }

    fun openView(view: View) = screen.handleClick(view)

    override fun onTick(tick: Long) {
        refreshNotificationRows(tick)
    }

    fun showSearch(): Boolean {
        return updateScreen(SearchScreen(launcher, homeScreen))
    }

    /** Rebinds a run of rows (the drag-end redraw of the scroller), like notifyScreenItemsChanged. */
    fun notifyItemsChanged(startPos: Int, count: Int) {
        adapter.notifyItemRangeChanged(startPos, count)
    }

    /**
     * The listeners are registered last so that no callback can arrive before all three screens
     * exist.
     */
    fun initialize() {
        // Assigns the lateinit properties; any screen switch, fab action or click handling before
        // this call fails with an uninitialized property error.
        screen = FabActionsScreenStub(launcher)
        homeScreen = HomeScreen(launcher, adapter)
        allAppsScreen = AllAppsScreen(launcher, homeScreen)

        launcher.homeActions().addListener(this)

        launcher.model().sections().addListener(this)
    }

    /** An app whose notifications changed; blocking ones are handed to home and all apps. */
    fun onItemPending(owner: NotificationOwner, blocking: Boolean) {
        // Non-blocking owners are dropped and never reach either screen.
        if (!blocking) return

        // Only the first owner of a batch posts the refresher, so any number of blocking owners
        // arriving before the main thread runs it are delivered together in one call.
        if (pendingOwners.isEmpty()) handler.post(refresher)

        pendingOwners.add(owner)
    }

    fun bindView(view: View) {
        screen.bindView(view)
    }

    fun getScreenId() = screen.getId()

    /** The screen's width, which the actions popup takes as its height. */
    fun getWidth(): Int = launcher.context.resources.displayMetrics.widthPixels

    fun isScreenEmpty(): Boolean = screen.isEmpty()

    fun showHome(): Boolean = updateScreen(homeScreen)

    fun showAllApps(): Boolean {
        return updateScreen(allAppsScreen)
    }

    /** A letter picked on home's scroller, which shows the all-apps letters: all apps is shown to scroll to it. */
    fun prepareScroll() {
        showAllApps()
    }

    fun showWidgets(): Boolean {
        return updateScreen(WidgetsScreen(launcher, null))
    }

    fun isCurrentScreen(ui: Section): Boolean = screen == ui

    /**
     * Bypasses the lock and id check, so this always re-enters homeScreen, even when it is already
     * current.
     */
    fun forceScreenChange(): Boolean = updateScreen(homeScreen, true)

    fun handleFabAction(key: String) {
        // Any other key throws SwitchCaseException instead of opening a list.
        val type = when (key) {
            "dralalio.launcher.key.FAB_SWIPE_ACTION" -> homeScreen.getFabSwipeAction()
            "dralalio.launcher.key.FAB_TAP_ACTION" -> homeScreen.getFabTapAction()
            else -> throw SwitchCaseException(key)
        }

        updateScreen(FabActionList(launcher, key, type))
    }

    fun notifyScreenItemsChanged() {
        // Covers every item from position 0 up to the current screen's item count, e.g. 12 items
        // gives range 0 until 12.
        adapter.notifyItemRangeChanged(0, screen.getItems().size)
    }

    /**
     * Switches to the given Section (e.g. all apps view). Unless [skipCheck] is set,
     * nothing happens while the screen is locked or when [ui] has the current screen's id.
     */
    fun updateScreen(ui: Section, skipCheck: Boolean = false): Boolean {
        if (!skipCheck) {
            if (screenLocked) return false

            if (screen.getId() == ui.getId()) return false
        }

        transitionTo(ui); return true
    }

    fun notifyItemsMoved(fromPos: Int, toPos: Int) {
        adapter.notifyItemMoved(fromPos, toPos)
    }

    fun isViewAttached(view: View): Boolean {
        return screen.hasView(view)
    }

    override fun onSectionsChanged(
        added: List<ActionItem>,
        updated: List<ActionItem>,
        removed: List<ActionItem>
    ) {
        reloadItems()
    }

    fun onResume() {

    }

    fun moveItem(fromPos: Int, toPos: Int) {
        // The row at fromPos now holds the replacing entry: it is rebound, then moved.
        adapter.notifyItemChanged(fromPos)

        adapter.notifyItemMoved(fromPos, toPos)
    }

    fun canMoveItem(fromPos: Int, toPos: Int): Boolean {
        // Rejecting equal positions also keeps a same-slot drag from asking the settings or the
        // screen.
        if (fromPos == toPos) return false

        // toPos must be a valid index into tiles, otherwise this throws.
        val moveToItem = adapter.tiles[toPos]

        if (!launcher.settings.isMovable(moveToItem)) return false

        return screen.canMove(fromPos, toPos)
    }

    fun notifyItemRemoved(position: Int) {
        adapter.notifyItemRemoved(position)
    }

    fun addItems(items: List<Tile>, noAnim: Boolean) {
        adapter.submitItems(items, noAnim)
    }

    fun reloadItems() {
        adapter.notifyDataSetChanged()
    }

    /** Refreshes every row of the current screen. */
    fun refreshAll() = notifyScreenItemsChanged()

    fun refreshItem(position: Int) = adapter.notifyItemChanged(position)

    fun currentSection(): Section = screen

    fun currentPage(): ItemOrigin = screen.origin

    val launcherEvent: ChangeTracker<LauncherEvent>
        get() = callbacks

    fun canDragTile(item: ExtraEntry): Boolean = screen.canMove(0, 0) && isMovable(item)

    fun canSwapTiles(from: Int, to: Int): Boolean = canMoveItem(from, to)

    fun isMovable(item: ExtraEntry): Boolean = item.viewType != 1

    /** A tile came on screen: app owners waiting in the batch are handed over first, so it shows its dot at once. */
    fun onTileAttached() {
        if (pendingOwners.isEmpty()) return
        handler.removeCallbacks(refresher)
        handler.postAtFrontOfQueue(refresher)
    }

    /** The settings activity was left: the workspace is back on home's home screen. */
    fun finishScreen() {
        if (screen != homeScreen) forceScreenChange()
    }

    /** Typing in the search field paused: the search runs the settled query, which is logged. */
    fun onQueryChanged(field: TextView) {
        val query = field.text?.toString() ?: ""
        (screen as? SearchScreen)?.updateQuery(query)
        launcher.analytics.logSearch(query)
    }

    /** The FAB's tap: what the current screen's FAB icon shows (home: its tap action). */
    fun onTapAction(fab: View) = screen.onFabClick(fab)

    /** The FAB's long press: home's options popup, all apps' settings. */
    fun onLongPressAction(fab: View) = screen.onShowPopup(fab)

    /** The FAB's upward fling: home's swipe action (by default the app drawer). */
    fun onSwipeAction(fab: View): Boolean = screen.onFabSwipe(fab)

    /** Back: the current screen first, then home. False when home has nothing to undo. */
    fun onBackPressed(): Boolean {
        if (screen.onBackPressed() && screen != homeScreen) return true
        return screen != homeScreen && forceScreenChange()
    }
}

/** Columns of home's grid layout. */
private const val GRID_COLUMNS = 4

/** The workspace keeps the grid: a screen is told of a grid change with it. */
typealias GridSettings = WorkspacePresenter
