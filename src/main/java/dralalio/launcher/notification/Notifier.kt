package dralalio.launcher.notification

import app.purchase.ControllerKey
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.Disposable
import dralalio.launcher.core.ExtendedLauncherComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The app's side of the notification listener: attaches itself as the listener's callback, keeps
 * the per-app groups the listener hands over and passes every change on to its own listeners
 * (tiles with dots, the actions popup, the media tile). Dismissing goes back to the listener.
 */
class Notifier(private val launcher: ExtendedLauncherComponent) : NotificationListener.NotificationCallback, Disposable {
    private val keyListeners = ArrayList<NotificationRegistry.KeyListener>()
    private val sessionListeners = ArrayList<MediaSessionTracker.SessionListener>()
    private var groups: NotificationRegistry? = null

    init {
        NotificationListener.attachCallback(this)
        launcher.addListener(this)
    }

    fun addListener(listener: NotificationRegistry.KeyListener) {
        keyListeners += listener
    }

    fun removeListener(listener: NotificationRegistry.KeyListener) {
        keyListeners -= listener
    }

    fun addSessionListener(listener: MediaSessionTracker.SessionListener) {
        sessionListeners += listener
        listener.onSessionChanged(NotificationListener.instance?.mediaSessionTracker?.currentSelection)
    }

    fun removeSessionListener(listener: MediaSessionTracker.SessionListener) {
        sessionListeners -= listener
    }

    /** Whether the app of [key] has notifications (its dot). */
    fun hasNotifications(key: ControllerKey): Boolean = groups?.getEntry(key)?.entries?.isNotEmpty() == true

    /**
     * A copy of the app's queue, for the actions popup: clearing it (the popup's "seen") leaves
     * the listener's own queue, its dot and the notifications to dismiss in place.
     */
    fun queueFor(key: ControllerKey): NotificationQueue? =
        groups?.getEntry(key)?.entries?.takeIf { it.isNotEmpty() }?.let { live ->
            NotificationRegistry().apply { live.forEach { add(it) } }.getEntry(key)
        }

    fun findEntry(key: String): NotificationEntry? =
        groups?.getEntries()?.firstNotNullOfOrNull { q -> q.entries.firstOrNull { it.getKey() == key } }

    /** The app's notifications as tiles, their binding state prepared off the main thread. */
    suspend fun loadNotifications(core: AppComponent, key: ControllerKey): List<NotificationItem> {
        val entries = groups?.getEntry(key)?.entries?.toList() ?: return emptyList()
        withContext(Dispatchers.IO) { entries.forEach { it.getOrCreateState() } }
        return entries.mapIndexed { i, entry -> NotificationItem(core, entry, i, false, false) }
    }

    /** Re-reads the active notifications (older platforms miss some updates of a shown app). */
    fun refreshFor(key: ControllerKey) {
        NotificationListener.instance?.refreshNotifications()
    }

    fun cancel(entry: NotificationEntry): Boolean =
        NotificationListener.instance?.dismissNotification(entry) ?: false

    override fun onStateChanged(key: ControllerKey, active: Boolean) {
        keyListeners.toList().forEach { it.onStateChanged(key, active) }
        // The home and all-apps lists redraw that app's tile (its dot).
        (launcher as? AppComponent)?.settings?.onItemPending(key, true)
    }

    override fun onSessionChanged(selection: MediaSessionTracker.SessionSelection?) {
        sessionListeners.toList().forEach { it.onSessionChanged(selection) }
    }

    override fun onGroupsReady(groups: NotificationRegistry) {
        this.groups = groups
        // The listener is connected, so access was granted: the notification tip is done (step 16)
        launcher.onboarding.addFlag(16L)
        groups.getKeys().toList().forEach { onStateChanged(it, true) }
    }

    override fun onUpdatesReady(list: List<NotificationEntry>) {
        list.forEach { onStateChanged(it.appInfo, false) }
    }

    override fun dispose() {
        NotificationListener.clearInstance()
    }
}

typealias NotificationRepository = Notifier
