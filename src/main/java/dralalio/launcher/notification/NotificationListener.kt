/*
 * Mirrors the system's notifications into NotificationGroups and the MediaSessionTracker while the
 * notification dots preference is on. Platform callbacks run at once if they arrive on the main
 * thread, and otherwise are posted to it. Posts and removals collect in pendingNotifications and
 * are applied together by flushTask 250 ms after the first one of a batch; a change of kind
 * applies the open batch first. Ranking updates are stored and re-applied to existing entries once
 * a NotificationCallback is present. The companion holds the connected instance and the callback;
 * whichever side appears second calls attachCallback to join them.
 */
package dralalio.launcher.notification

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.service.notification.NotificationListenerService
import android.service.notification.NotificationListenerService.Ranking
import android.service.notification.NotificationListenerService.RankingMap
import android.service.notification.StatusBarNotification
import dralalio.launcher.util.SwitchCaseException
import app.purchase.ControllerKey
import common.FeatureFlags
import common.logError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NotificationListener : NotificationListenerService(),
        MediaSessionManager.OnActiveSessionsChangedListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Latest ranking map, taken from ranking updates or from postings that carry one; flushTask
     * and refreshRankings read from it.
     */
    private var rankingMap: RankingMap? = null
    lateinit var mediaSessionTracker: MediaSessionTracker
    private lateinit var batcher: NotificationBatcher
    /**
     * Set by a ranking update and cleared only after refreshRankings has run with a non-null map,
     * so an update that arrives before a callback is attached is replayed later.
     */
    private var rankingPending = false
    /**
     * flushTask only changes the groups while this is true, so a batch that is applied before
     * connection or after disconnection is dropped.
     */
    private var connected = false
    private lateinit var appContext: Context
    /**
     * Kind of the batch in pendingNotifications, or null when no batch is open; flushTask throws
     * if it runs while this is null.
     */
    private var pendingChange: NotificationChange? = null

    lateinit var preferences: SharedPreferences
    /**
     * Bound to the main looper: every posted callback and the delayed flushTask run there.
     */
    val handler = Handler(Looper.getMainLooper())

    val notificationGroups = NotificationGroups()
    /**
     * Reused for each lookup in findNotificationItem; it is re-tracked to the notification before
     * every group lookup.
     */
    private val keyTracker = ControllerKey()
    /**
     * Keyed by notification key, so a second event for the same key in one batch replaces the
     * first while keeping its original place in iteration order.
     */
    private val pendingNotifications: MutableMap<String, StatusBarNotification> = LinkedHashMap()

    /**
     * Overwritten from the preference in onCreate, with false as the default.
     */
    private var dotsEnabled = true
    /**
     * Scratch object that RankingMap.getRanking fills. flushTask and refreshRankings both reuse
     * it, so it is only meaningful right after a getRanking call.
     */
    private var ranking = Ranking()

    /**
     * Removal updates waiting for a callback; dispatchPendingUpdates empties it.
     */
    private val pendingUpdates: MutableList<NotificationEntry> = ArrayList()

    // Applies the batched posted or removed notifications in one pass
    private val flushTask = Runnable {
        // Posted notifications become entries only if the stored map has a ranking for their key.
        // Removed ones are looked up among the existing entries, because the StatusBarNotification
        // alone is not registered.
        when (pendingChange) {
            NotificationChange.POSTED -> {
                for (notification in pendingNotifications.values) {
                    if (!matchesRanking(notification, rankingMap, ranking)) {
                        continue
                    }
                    val info = NotificationRankingInfo(notification, ranking)
                    val entry = NotificationEntry(appContext, notification, info)
                    if (connected) {
                        processNotificationAdded(entry)
                    }
                }
            }
            NotificationChange.REMOVED -> {
                for (notification in pendingNotifications.values) {
                    if (connected) {
                        val entry = findNotificationItem(notification)
                        if (entry != null) {
                            unregisterNotification(entry)
                        }
                    }
                }
            }
            // Reached only if the task runs with no open batch. flushPendingChanges removes the
            // scheduled copy before it runs the task directly, which keeps this case from
            // happening.
            null -> throw SwitchCaseException(null)
        }
        // Closing the batch here lets the next event open a new one and schedule a new delayed
        // flush.
        pendingChange = null
        pendingNotifications.clear()
    }

    private fun dispatchPendingUpdates(callback: NotificationCallback) {
        // A copy is passed, so the callback's list stays intact after the following clear.
        callback.onUpdatesReady(ArrayList(pendingUpdates))
        pendingUpdates.clear()
    }

    /**
     * Applies any open batch first, so the entry refers to the current groups. If the platform
     * cancel throws, the entry is still dropped locally. The result is true in every case.
     */
    fun dismissNotification(entry: NotificationEntry): Boolean {
        flushPendingChanges()

        try {
            // An ungrouped entry that carries a group key may leave its sibling behind;
            // findSiblingNotification decides whether that sibling goes too.
            if (!entry.isGrouped && entry.groupKey != null) {
                val sibling = findSiblingNotification(entry)
                if (sibling != null) {
                    cancelNotification(sibling.key)
                }
            }
            cancelNotification(entry.key)
        } catch (e: Exception) {
            unregisterNotification(entry)
            logError(e)
        }

        return true
    }

    /**
     * Returns null when the app has no group or only one entry. Otherwise it scans entries with
     * the same groupKey and keeps the first one with isGrouped set. It gives up as soon as another
     * ungrouped entry shares the key. Example: A (ungrouped) and S (grouped) share a key, so S is
     * returned. If B (ungrouped) also shares it, the result is null and only A is cancelled.
     */
    private fun findSiblingNotification(entry: NotificationEntry): NotificationEntry? {
        val group = notificationGroups.getEntry(entry.appInfo)
        return if (group != null && group.entries.size != 1) {
            var sibling: NotificationEntry? = null
            for (other: NotificationEntry in group.entries) {
                if (entry.groupKey == other.groupKey) {
                    if (other.isGrouped) {
                        if (sibling == null) {
                            sibling = other
                        }
                    } else if (entry != other) {
                        return null
                    }
                }
            }
            sibling
        } else {
            null
        }
    }

    private fun processNotificationAdded(entry: NotificationEntry) {
        if (!dotsEnabled) {
            return
        }

        // The batcher may hold the entry back; in that case it reaches neither the groups nor the
        // media tracker here.
        if (batcher.snoozeIfBatched(entry)) {
            return
        }

        notificationGroups.add(entry)
        mediaSessionTracker.updateNotification(entry, true)
    }

    /**
     * Runs only with a pending ranking update and dots enabled. It applies open batches first, so
     * newly posted entries are included. It then rebuilds each entry whose ranking info differs
     * from the current map's info.
     */
    private fun refreshRankings() {
        if (rankingPending && dotsEnabled) {
            flushPendingChanges()

            val map = rankingMap
            if (map != null) {
                // Changed entries are gathered first and added after the loops. This way
                // notificationGroups.add is not called while its entries are being iterated.
                val list = ArrayList<NotificationEntry>()
                for (group in notificationGroups.getEntries()) {
                    for (entry in group.entries) {
                        if (map.getRanking(entry.key, ranking)) {
                            if (entry.ranking != NotificationRankingInfo(entry.statusBarNotification, ranking)) {
                                list.add(
                                    NotificationEntry(
                                        entry,
                                        NotificationRankingInfo(entry.statusBarNotification, ranking)
                                    )
                                )
                            }
                        }
                    }
                }

                for (entry in list) {
                    processNotificationAdded(entry)
                }

                rankingPending = false
            }
        }
    }

    /**
     * Works on a snapshot of the group's entries and computes expandGroup off the main thread,
     * dropping null results. The group can change during the suspension, so the entries are read
     * again and only results that the current list still contains are applied.
     */
    suspend fun addCustomSmartActions(key: ControllerKey) {
        val list = notificationGroups.getEntry(key)?.entries ?: return
        val copy = ArrayList(list)
        val toUpdate = withContext(Dispatchers.Default) {
            copy
                    .mapNotNull { entry -> entry.expandGroup() }
        }

        if (toUpdate.isEmpty()) {
            return
        }

        // Re-read after the suspension; stops if the group or the dots preference went away in the
        // meantime.
        val current = notificationGroups.getEntry(key)?.entries ?: return
        if (!dotsEnabled) {
            return
        }

        for (entry in toUpdate) {
            if (current.contains(entry)) {
                notificationGroups.add(entry)
                mediaSessionTracker.updateNotification(entry, true)
            }
        }
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String?) {
        if ("dralalio.launcher.key.NOTIFICATION_DOTS" == key) {
            // Read from the stored preferences rather than the parameter; a missing value counts
            // as off. The following refresh clears the groups even when dots were just turned off.
            dotsEnabled = this.preferences.getBoolean(
                "dralalio.launcher.key.NOTIFICATION_DOTS",
                false
            )
            refreshNotifications()
        }
    }

    /**
     * Detaches the callback from the groups and the media tracker; the instance itself stays
     * connected.
     */
    private fun resetSession() {
        notificationGroups.callback = null
        mediaSessionTracker.setSessionListener(null)
    }

    /**
     * Hooks the callback into the groups and media tracker, replays any ranking update held while
     * none was attached, and then delivers queued removal updates.
     */
    private fun attachCallback(callback: NotificationCallback) {
        notificationGroups.callback = callback
        mediaSessionTracker.setSessionListener(callback)

        refreshRankings()

        if (pendingUpdates.isNotEmpty()) {
            dispatchPendingUpdates(callback)
        }
    }

    /**
     * Applies open batches and clears the groups, then, if dots are on, queues every active
     * notification as one posted batch. Together with the current ranking map, that batch is
     * applied 250 ms later.
     */
    fun refreshNotifications() {
        flushPendingChanges()
        notificationGroups.flush()

        if (!dotsEnabled) {
            return
        }

        val active = getActiveNotificationsSafe()
        if (active != null) {
            val activeRanking = currentRanking
            for (sbn in active) {
                addPendingNotification(sbn, activeRanking)
            }
        }
    }

    private fun addPendingNotification(
        sbn: StatusBarNotification,
        activeRanking: RankingMap?
    ) {
        // A null map leaves the last known one in place.
        if (activeRanking != null) {
            rankingMap = activeRanking
        }

        // An open removal batch is applied first, so an earlier removal is never applied after
        // this later post.
        if (pendingChange == NotificationChange.REMOVED) {
            flushPendingChanges()
        }

        // The delay is scheduled only when a batch opens. Example: posts at 0 ms and 200 ms are
        // both applied at 250 ms.
        if (pendingNotifications.isEmpty()) {
            pendingChange = NotificationChange.POSTED

            handler.postDelayed(flushTask, 250)
        }

        pendingNotifications[sbn.key] = sbn
    }

    private fun handleNotificationPosted(
        sbn: StatusBarNotification?,
        activeRanking: RankingMap?
    ) {
        if (sbn == null) {
            return
        }

        if (Sdk.callbacksOnMainThread) {
            addPendingNotification(sbn, activeRanking)
        } else {
            handler.post(object : Runnable {
                override fun run() {
                    addPendingNotification(sbn, activeRanking)
                }
            })
        }
    }

    /**
     * Checks against the platform's current ranking map and fills the given ranking as a side
     * effect.
     */
    fun matchesRanking(
        sbn: StatusBarNotification,
        ranking: Ranking?
    ): Boolean {
        return matchesRanking(sbn, currentRanking, ranking)
    }

    /**
     * Returns null when the list cannot be read. Permission and memory errors are swallowed; any
     * other exception is logged first.
     */
    private fun getActiveNotificationsSafe(): Array<StatusBarNotification>? {
        return try {
            activeNotifications
        } catch (ignored: SecurityException) {
            null
        } catch (ignored: OutOfMemoryError) {
            null
        } catch (e: Exception) {
            logError(e)
            null
        }
    }

    private fun unregisterNotification(entry: NotificationEntry) {
        if (!dotsEnabled) {
            return
        }

        notificationGroups.remove(entry)
        mediaSessionTracker.updateNotification(entry, false)
    }

    /**
     * A removal with a reason is queued as an update before it joins the batch. At that point the
     * entry is still in the groups, so findNotificationItem can find it.
     */
    private fun handleNotificationRemoved(statusBarNotification: StatusBarNotification?, reason: Int?) {
        if (statusBarNotification == null) {
            return
        }

        if (Sdk.callbacksOnMainThread) {
            // An open posted batch is applied first, so a removal never lands before an earlier
            // post.
            if (pendingChange == NotificationChange.POSTED) {
                flushPendingChanges()
            }

            if (reason != null) {
                queueUpdate(statusBarNotification, reason)
            }

            if (pendingNotifications.isEmpty()) {
                pendingChange = NotificationChange.REMOVED

                handler.postDelayed(flushTask, 250)
            }

            pendingNotifications[statusBarNotification.key] = statusBarNotification
        } else {
            handler.post(object : Runnable {
                override fun run() {
                    if (pendingChange == NotificationChange.POSTED) {
                        flushPendingChanges()
                    }

                    if (reason != null) {
                        queueUpdate(statusBarNotification, reason)
                    }

                    if (pendingNotifications.isEmpty()) {
                        pendingChange = NotificationChange.REMOVED

                        handler.postDelayed(flushTask, 250)
                    }

                    pendingNotifications[statusBarNotification.key] = statusBarNotification
                }
            })
        }
    }

    /**
     * Finds the group through keyTracker, then matches the entry by key string and its hash.
     */
    private fun findNotificationItem(statusBarNotification: StatusBarNotification): NotificationEntry? {
        keyTracker.track(statusBarNotification)
        val group = notificationGroups.getEntry(keyTracker) ?: return null

        val key = statusBarNotification.key
        val hashCode = key.hashCode()

        return group.entries.firstOrNull { it.matchesKey(key, hashCode) }
    }

    /**
     * Does nothing unless the feature flag is on or the entry is found. The marked entry is
     * delivered at once if a callback is attached; otherwise it waits for attachCallback.
     */
    private fun queueUpdate(statusBarNotification: StatusBarNotification, reason: Int) {
        if (!FeatureFlags.isNotificationListenerEnabled())
            return

        findNotificationItem(statusBarNotification)?.let { entry ->
            entry.ignoreId(reason)
            entry.ignoreTimestamp(System.currentTimeMillis())

            pendingUpdates += entry

            val callback = Companion.callback
            if (callback != null) {
                dispatchPendingUpdates(callback)
            }
        }
    }

    /**
     * Applies an open batch now instead of after the delay. The scheduled run is removed first;
     * otherwise it would later find pendingChange null and throw.
     */
    private fun flushPendingChanges() {
        if (pendingChange == null) {
            return
        }

        handler.removeCallbacks(flushTask)

        flushTask.run()
    }

    override fun onActiveSessionsChanged(list: List<MediaController>?) {
        if (Sdk.callbacksOnMainThread) {
            flushPendingChanges()
            // A null controller list is passed on as empty.
            mediaSessionTracker.setControllers(list ?: emptyList())
        } else {
            handler.post(object : Runnable {
                override fun run() {
                    flushPendingChanges()
                    mediaSessionTracker.setControllers(list ?: emptyList())
                }
            })
        }
    }

    /**
     * When posted to the main thread, the lateinit fields stay unset until that runnable has run.
     */
    override fun onCreate() {
        super.onCreate()

        if (Sdk.callbacksOnMainThread) {
            appContext = applicationContext
            preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            preferences.registerOnSharedPreferenceChangeListener(this)
            dotsEnabled = preferences.getBoolean(
                "dralalio.launcher.key.NOTIFICATION_DOTS",
                false
            )

            mediaSessionTracker = MediaSessionTracker(this)
            batcher = NotificationBatcher(this)
        } else {
            handler.post(object : Runnable {
                override fun run() {
                    appContext = applicationContext
                    preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
                    preferences.registerOnSharedPreferenceChangeListener(this@NotificationListener)
                    dotsEnabled = preferences.getBoolean(
                        "dralalio.launcher.key.NOTIFICATION_DOTS",
                        false
                    )

                    mediaSessionTracker = MediaSessionTracker(this@NotificationListener)
                    batcher = NotificationBatcher(this@NotificationListener)
                }
            })
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        if (Sdk.callbacksOnMainThread) {
            preferences.unregisterOnSharedPreferenceChangeListener(this)

            batcher.release()
        } else {
            handler.post(object : Runnable {
                override fun run() {
                    preferences.unregisterOnSharedPreferenceChangeListener(this@NotificationListener)

                    batcher.release()
                }
            })
        }
    }

    /**
     * connected is set before refreshNotifications, so that the queued batch is applied when it
     * flushes. If a callback was registered first, it receives the groups and is then attached.
     */
    override fun onListenerConnected() {
        super.onListenerConnected()

        if (Sdk.callbacksOnMainThread) {
            instance = this
            connected = true

            mediaSessionTracker.start()
            refreshNotifications()

            val callback = Companion.callback
            if (callback != null) {
                callback.onGroupsReady(notificationGroups)
                attachCallback(callback)
            }
        } else {
            handler.post(object : Runnable {
                override fun run() {
                    instance = this@NotificationListener
                    connected = true

                    mediaSessionTracker.start()
                    refreshNotifications()

                    val callback = Companion.callback
                    if (callback != null) {
                        callback.onGroupsReady(notificationGroups)
                        attachCallback(callback)
                    }
                }
            })
        }
    }

    override fun onListenerDisconnected() {
        super.onListenerDisconnected()

        if (Sdk.callbacksOnMainThread) {
            // The open batch is applied while connected is still true; afterwards the groups are
            // cleared and media tracking stops.
            flushPendingChanges()

            instance = null
            connected = false
            notificationGroups.flush()
            mediaSessionTracker.stop()
        } else {
            handler.post(object : Runnable {
                override fun run() {
                    flushPendingChanges()

                    instance = null
                    connected = false
                    notificationGroups.flush()
                    mediaSessionTracker.stop()
                }
            })
        }
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        handleNotificationPosted(sbn, null)
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?, rankingMap: RankingMap?) {
        handleNotificationPosted(sbn, rankingMap)
    }

    /**
     * A null map is ignored. Otherwise the map is stored and refreshed only when a callback
     * exists; without one, rankingPending keeps it for attachCallback.
     */
    override fun onNotificationRankingUpdate(rankingMap: RankingMap?) {
        super.onNotificationRankingUpdate(rankingMap)
        if (rankingMap == null) {
            return
        }

        if (Sdk.callbacksOnMainThread) {
            this.rankingMap = rankingMap
            rankingPending = true

            if (callback != null) {
                refreshRankings()
            }
        } else {
            handler.post(object : Runnable {
                override fun run() {
                    this@NotificationListener.rankingMap = rankingMap
                    rankingPending = true

                    if (callback != null) {
                        refreshRankings()
                    }
                }
            })
        }
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        handleNotificationRemoved(sbn, null)
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?, rankingMap: RankingMap?) {
        // This overload passes no reason, so the removal is batched without queuing an update, and
        // the map is not used.
        handleNotificationRemoved(sbn, null)
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?, rankingMap: RankingMap?, reason: Int) {
        handleNotificationRemoved(sbn, reason)
    }

    fun mediaSessions(): MediaSessionTracker = mediaSessionTracker

    /**
     * Kind of the open batch; the two kinds never share one batch.
     */
    enum class NotificationChange {
        POSTED, REMOVED
    }

    /**
     * Receiver for the listener's state: the key and session callbacks of its parents, plus the
     * two calls below.
     */
    interface NotificationCallback :
            NotificationRegistry.KeyListener,
            MediaSessionTracker.SessionListener {

        /**
         * Called on connection, before the callback is attached.
         */
        fun onGroupsReady(groups: NotificationGroups)

        /**
         * Receives a snapshot of removed entries marked with their removal reason and time.
         */
        fun onUpdatesReady(list: List<NotificationEntry>)
    }

    companion object {

        /**
         * Set through attachCallback or cleared through clearInstance, so that the live instance
         * is updated too.
         */
        var callback: NotificationCallback? = null
        /**
         * Non-null only between listener connection and disconnection.
         */
        var instance: NotificationListener? = null

        fun instance(): NotificationListener? = instance

        fun getComponentName(context: Context): ComponentName {
            return ComponentName(context, NotificationListener::class.java)
        }

        fun matchesRanking(
                sbn: StatusBarNotification,
                map: RankingMap?,
                ranking: Ranking?
        ): Boolean {
            // A null map counts as no match; otherwise getRanking both fills the ranking and gives
            // the result.
            return map?.getRanking(sbn.key, ranking) ?: false
        }

        fun attachCallback(callback: NotificationCallback) {
            this.callback = callback

            // A listener that is not connected picks the callback up in onListenerConnected
            // instead.
            instance?.attachCallback(callback)
        }

        fun clearInstance() {
            callback = null

            instance?.resetSession()
        }
    }
}

/** The platform's callback threading: whether the listener is called on the main looper. */
private object Sdk {
    /**
     * A thread without a looper gets null from Looper.myLooper, so its callbacks are posted to the
     * main thread.
     */
    val callbacksOnMainThread: Boolean
        get() = Looper.myLooper() == Looper.getMainLooper()
}
