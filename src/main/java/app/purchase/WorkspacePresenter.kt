package app.purchase

import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.Nn7Hh6XymZ9kX
import dralalio.launcher.core.AppComponent
import dralalio.launcher.notification.MediaSessionInfo
import dralalio.launcher.notification.MediaSessionTracker
import dralalio.launcher.notification.NotificationTile
import dralalio.launcher.util.ChangeTracker
import dralalio.launcher.util.SwitchCaseException

class WorkspacePresenter(
    private val launcher: AppComponent
) : SectionsChangeListener, HomeActionDispatcher.Listener, MediaSessionTracker.Listener {

    val adapter: TileAdapter = TileAdapter(launcher)

    val touchCallback: Nn7Hh6XymZ9kX.QoYq58gUl36 = TileTouchCallback(0, 0, adapter)

    lateinit var swipeHandler: AllAppsScreen
        private set

    lateinit var fabActions: HomeScreen
        private set

    lateinit var screen: Section
        private set

    val callbacks = ChangeTracker<LauncherEvent>()

    var screenLocked: Boolean = false

    private var updating = false

    private val pendingItems = mutableListOf<NotificationOwner>()

    private val handler = Handler(Looper.getMainLooper())

    init {
        launcher.notificationListeners().add(this)
    }

    private fun removeStaleNotifications(currentTime: Long) {
        adapter.tasks.forEachIndexed { index, item ->
            if (item is NotificationTile) {
                if (item.getState().isStale(currentTime)) {
                    adapter.Gc31TcjrpzZ(index, 3)
                }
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

        launcher.host().onScreenChanged()

        if (screen.isShown()) screen.onActivate()

        updating = false

        screen.onShow()
    }

    // Hands the collected owners to both screens in one batch on the main thread.
    private val refresher = Runnable {
        fabActions.updatePending(pendingItems)
        swipeHandler.updatePending(pendingItems)
        pendingItems.clear()
    }

    override fun onRefresh() {

    }

    fun removeItemsOf(tile: ActionTile) {
        val value = tile.getAction()

        adapter.tasks.forEachIndexed { i, item ->
            if (item is ActionTile) {
                if (item.getAction() == value) {
                    item.refresh()

                    adapter.Gc31TcjrpzZ(i, 1)
                }
            }
        }
    }

    fun openView(view: View) = screen.handleClick(view)

    override fun onTick(currentTime: Long) {
        removeStaleNotifications(currentTime)
    }

    fun canShowSearch(): Boolean {
        return updateScreen(SearchScreen(launcher, fabActions))
    }

    fun notifyItemsInserted(startPos: Int, count: Int) {
        adapter.K3SpIYHjYseOwR3PnPj1PvDL(startPos, count)
    }

    override fun onNotificationUpdated(media: MediaSessionInfo.SessionSelection) {

    }

    /**
     * The listeners are registered last so that no callback can arrive before all three screens
     * exist.
     */
    fun initialize() {
        // Assigns the lateinit properties; any screen switch, fab action or click handling before
        // this call fails with an uninitialized property error.
        screen = FabActionsScreenStub(launcher)
        fabActions = HomeScreen(launcher, adapter)
        swipeHandler = AllAppsScreen(launcher, fabActions)

        launcher.homeActions().addListener(this)

        launcher.model().sections().addListener(this)
    }

    override fun onItemPending(owner: NotificationOwner, blocking: Boolean) {
        // Non-blocking owners are dropped and never reach either screen.
        if (!blocking) return

        // Only the first owner of a batch posts the refresher, so any number of blocking owners
        // arriving before the main thread runs it are delivered together in one call.
        if (pendingItems.isEmpty()) handler.post(refresher)

        pendingItems.add(owner)
    }

    fun bindView(view: View) {
        screen.bindView(view)
    }

    fun reloadItemsStub() {
        ItemReloader.reload(launcher)
    }

    fun getScreenId() = screen.getId()

    fun isScreenEmpty(): Boolean = screen.isEmpty()

    fun canTapFab(): Boolean = updateScreen(fabActions)

    fun isSwipeable(item: Tile): Boolean {
        return if (item is SwipeableTile) {
            item.canSwipe()
        } else false
    }

    fun canShowAllApps(): Boolean {
        return updateScreen(swipeHandler)
    }

    fun canShowWidgets(): Boolean {
        return updateScreen(WidgetsScreen(launcher, null))
    }

    fun isCurrentScreen(ui: Section): Boolean = screen == ui

    /**
     * Bypasses the lock and id check, so this always re-enters fabActions, even when it is already
     * current.
     */
    fun forceScreenChange(): Boolean = updateScreen(fabActions, true)

    fun handleFabAction(buttonText: String) {
        // Any other key throws SwitchCaseException instead of opening a list.
        val type = when (buttonText) {
            "dralalio.launcher.key.FAB_SWIPE_ACTION" -> fabActions.getFabSwipeAction()
            "dralalio.launcher.key.FAB_TAP_ACTION" -> fabActions.getFabTapAction()
            else -> throw SwitchCaseException(buttonText)
        }

        updateScreen(FabActionList(launcher, buttonText, type))
    }

    fun notifyScreenItemsChanged() {
        // Covers every item from position 0 up to the current screen's item count, e.g. 12 items
        // gives range 0 until 12.
        adapter.K3SpIYHjYseOwR3PnPj1PvDL(0, screen.getItems().size)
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
        adapter.L5ax2LKeOKGnt6aaE6nhTbALSYXDx(fromPos, toPos)
    }

    fun isViewAttached(view: View): Boolean {
        return screen.hasView(view)
    }

    override fun onSectionsChanged(
        prevSection: List<ActionItem>,
        newSection: List<ActionItem>,
        oldSection: List<ActionItem>
    ) {
        reloadItems()
    }

    fun onResume() {

    }

    fun moveItem(fromPos: Int, toPos: Int) {
        // The item is taken out at fromPos before the move is applied to the adapter.
        adapter.TXcvqjzG7e6IceFqdSOHg5OJ3m(fromPos)

        adapter.L5ax2LKeOKGnt6aaE6nhTbALSYXDx(fromPos, toPos)
    }

    fun canMoveItem(fromPos: Int, toPos: Int): Boolean {
        // Rejecting equal positions also keeps a same-slot drag from asking the settings or the
        // screen.
        if (fromPos == toPos) return false

        // toPos must be a valid index into tasks, otherwise this throws.
        val moveToItem = adapter.tasks[toPos]

        if (!launcher.settings.isMovable(moveToItem)) return false

        return screen.canMove(fromPos, toPos)
    }

    fun handleItemClick(view: View) {
        // Only the first tile that is either an InfoHsiInterface or a ClickableTile is acted on;
        // the loop returns right after it, and tiles later in the list are never reached.
        adapter.tasks.forEach { items ->
            if (items is InfoHsiInterface) {
                val clickAction = items.getInfoAction()

                clickAction.perform(launcher, view, items, null)

                return
            }
            else if (items is ClickableTile) {
                items.onClick(view)

                return
            }
        }
    }

    fun notifyItemRemoved(toPosition: Int) {
        adapter.TXcvqjzG7e6IceFqdSOHg5OJ3m(toPosition)
    }

    fun addItems(items: List<Tile>, idle: Boolean) {
        adapter.submitItems(items, idle)
    }

    fun reloadItems() {
        adapter.eOZxjw7cfXAGTFOKjQ()
    }
}
