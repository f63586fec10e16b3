/*
 * Backs a launcher item's popup dialog, exposing its notification list, selection and action
 * availability as LiveData for a ReplyPanel presenter. Construction prepares launch or remove
 * actions by item kind, applies the initial notifications and clears the item's queue. Change
 * events come through onNotificationsChanged, which reloads at once or after a 400 ms debounce.
 * requestShowNotification sets updatePending so the next reload shows just the requested entry
 * instead of the full list, and the flag is reset once that entry is shown.
 */
package app.purchase

import android.graphics.Point
import androidx.lifecycle.MutableLiveData
import dralalio.launcher.core.AppComponent
import dralalio.launcher.dialog.DialogBase
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.DialogPresenter
import dralalio.launcher.notification.BindingState
import dralalio.launcher.notification.NotificationItem
import dralalio.launcher.notification.NotificationKey
import dralalio.launcher.notification.NotificationRepository
import dralalio.launcher.util.AndroidVersions
import dralalio.launcher.widget.WidgetTile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ActionsDialogModel(
    val core: AppComponent,
    val args: ActionItem,
    val anchorPoint: Point?,
    items: List<NotificationItem>,
    extraEntries: List<ExtraEntry>
) : DialogBase() {

    val notifications: NotificationActions = NotificationActions(core, extraEntries)
    private val session: SessionState = core.session
    private val notificationRepository: NotificationRepository = core.notificationRepository
    /**
     * Holds the pending debounced reload so a newer change or onAttached can cancel it.
     */
    private var updateJob: Job? = null
    /**
     * Switches updateNotifications from reloading the full list to showing only the selected
     * entry.
     */
    private var updatePending  = false

    val actionsEnabled: MutableLiveData<Boolean> = MutableLiveData(false)
    /** Clear-all shows while some notification can be dismissed. */
    val canClearAll: MutableLiveData<Boolean> get() = actionsEnabled
    /** Set when the popup opened from a notification's reply chip: the reply box takes the focus. */
    val replyAction: MutableLiveData<BindingState.ReplyAction?> = MutableLiveData()
    val adapter: ContextualAdapter get() = notifications.adapter
    val itemInfo: ActionItem get() = args
    val displayPoint: Point get() = anchorPoint ?: Point()
    /**
     * The dialog takes focus only while a reply action is set.
     */
    val isFocusable: Boolean get() = replyAction.value != null
    val selectedNotification: MutableLiveData<NotificationKey?> = MutableLiveData()

    /**
     * Items that are neither AppInfoItem nor WidgetTile get no extra actions.
     */
    init {
        if (args is AppInfoItem) {
            notifications.prepareLaunchActions(args)
        } else if (args is WidgetTile) {
            notifications.prepareRemoveAction(args)
        }
        applyNotificationList(items)
        updateNotificationState()
    }

    /**
     * In the default mode, an empty reload clears the session when the action list allows it, and
     * anything else replaces the list. In the pending mode, only the selected entry is added and
     * clear-all is disabled. If there is no selection or the repository no longer has the entry,
     * the session is cleared.
     */
    private fun updateNotifications() {
        if (!updatePending) {
            core.launch {
                val notifications =
                    args.itemDescriptor.let {
                        notificationRepository.loadNotifications(core, it)
                    }
                if (notifications.isEmpty() && this@ActionsDialogModel.notifications.canClearWhenEmpty()) {
                    core.session.clear()
                } else {
                    applyNotificationList(notifications)
                }
            }
        } else {
            val key = selectedNotification.value
            if (key != null) {
                notificationRepository.findEntry(key.key)?.let { entry ->
                    core.launch {
                        // The entry state is read on Dispatchers.IO and then used back in core's
                        // coroutine.
                        val newState = withContext(Dispatchers.IO) { entry.getOrCreateState() }
                        var notificationSelection: NotificationKey? = null
                        // A state without a key adds nothing and leaves the selection null.
                        newState.key?.let {
                            val item = NotificationItem(
                                core, entry, newState, -1, true, true
                            )
                            notifications.addItem(item)
                            actionsEnabled.value = false
                            notificationSelection = it
                        }
                        setSelectedNotification(notificationSelection, false)
                        // The requested notification is shown; later changes reload the list again.
                        updatePending = false
                    }
                    // Returning skips the session clear below, because the launched coroutine
                    // finishes the work.
                    return
                }
            }
            core.session.clear()
        }
    }

    private fun updateNotificationState() {
        try {
            val queue = notificationRepository.queueFor(args.itemDescriptor)
            if (queue != null) {
                queue.clear()
            }
        } catch (e: Exception) {
            // Failures are logged and not rethrown, so a refresh continues past them.
            e.logError()
        }
    }

    private fun ensureFreshState() {
        // Forget the remembered selection unless it is recent and belongs to this app.
        val selection = session.lastSelection
        val canReuse = selection != null
                && System.currentTimeMillis() - selection.savedAt < 600000
                && args is AppInfoItem
                && selection.key == args.component
        if (!canReuse) {
            session.clearLastSelection()
        }
    }

    private fun isExpandedEnabled(): Boolean {
        // Always false, so applyNotificationList selects an entry only when the list has exactly
        // one item.
        return false
    }

    private fun setSelectedNotification(notification: NotificationKey?, clearIfEmpty: Boolean) {
        if (clearIfEmpty) {
            ensureFreshState()
        }
        selectedNotification.value = notification;
    }

    private fun applyNotificationList(list: List<NotificationItem>) {
        notifications.setItems(list)
        val isExpandedEnabled = isExpandedEnabled();
        val selectExpanded = isExpandedEnabled && !list.isEmpty();
        // With one item its key is selected, and with zero or several the selection is null.
        // Because selectExpanded is false, clearIfEmpty is true and the remembered selection is
        // also checked for freshness. An empty list never reaches list.first().
        setSelectedNotification(if (list.size != 1 && !selectExpanded) null else list.first().bindingState.key,
            !selectExpanded)
        // Clear-all needs at least one dismissible entry and conversation notifications turned
        // off.
        actionsEnabled.value = list.any { it.entry.isDismissible() }
                && !ConversationNotifications.isEnabled();
        if (!AndroidVersions.isAtLeastAndroid10) {
            notificationRepository.refreshFor(args.itemDescriptor)
        }
    }

    fun hasPendingSelection(): Boolean {
        // True between requestShowNotification and the reload that shows the requested entry.
        return selectedNotification.value != null && updatePending
    }

    fun onNotificationsChanged(immediate: Boolean) {
        // Cancelling first makes a burst of changes within 400 ms collapse into a single reload.
        updateJob?.cancel()
        if (immediate) {
            updateNotifications()
            updateNotificationState()
        } else {
            updateJob = core.launch {
                delay(400L)
                updateNotifications()
                updateNotificationState()
                updateJob = null
            }
        }
    }

    fun requestShowNotification(notification: NotificationKey): Boolean {
        // A request is refused, returning false, while any notification is already selected.
        if (selectedNotification.value != null) {
            return false
        }
        updatePending = true
        setSelectedNotification(notification, true)
        updateNotifications()
        return true
    }

    override fun createPresenter(host: DialogHost): DialogPresenter<out DialogBase> {
        return ReplyPanel(host, this);
    }

    fun dismissAllNotifications() {
        val entry = notificationRepository.queueFor(args.itemDescriptor)
        entry?.entries()?.let {
            // Walks a copy of the entries, so cancelling them does not change the list being
            // iterated.
            val iterator = ArrayList(it).iterator()
            while (iterator.hasNext()) {
                iterator.next().cancelIfDismissible(core, false)
            }
        }
    }

    override fun onAttached() {
        // A debounced reload that is still pending is cancelled before the base attach logic runs.
        updateJob?.cancel()
        super.onAttached();
    }

    companion object
}
