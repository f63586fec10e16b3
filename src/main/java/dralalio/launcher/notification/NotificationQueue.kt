/*
 * Keeps one owner's entries in an ordered list and picks from it the entry to show as current.
 * Every add, remove or clear that changes the list recomputes the pick and reports to the host's
 * listener. When the host has no listener yet, the report is held and later delivered by
 * attachListener. The given entry is added at construction.
 */
package dralalio.launcher.notification

import app.purchase.NotificationOwner
import java.util.ArrayList

class NotificationQueue(
    entry: NotificationEntry, private val owner: NotificationOwner,
    private val host: NotificationRegistry) {
    private val entryList = ArrayList<NotificationEntry>(8)
    private var pendingNotify = false
    private var pendingChanged = false

    /**
     * Null when the list is empty or its best entry is not multi-line.
     */
    var current : NotificationEntry? = null
        private set
    /**
     * Both this property and entries() return the backing list itself, so callers see later
     * changes to it.
     */
    val entries: List<NotificationEntry>
        get() = entryList

    init {
        add(entry)
    }

    fun entries(): List<NotificationEntry> = entryList

    private fun updateCurrent() {
        val old = current
        val entry = pickBest(entryList)
        current = if (entry != null && entry.isMultiLine) entry else null
        // A change is judged by identity or isSameNotification, so a replacement for the same
        // notification counts as unchanged.
        val changed = !sameEntry(current, old)
        val listener = host.listener
        if (listener != null) {
            listener.onStateChanged(owner, changed)
        } else {
            // A held change stays true until it is delivered, so changes true then false still
            // report true.
            if (!pendingChanged) pendingChanged = changed
            pendingNotify = true
        }
    }

    /**
     * A non-ongoing entry beats an ongoing one. With equal ongoing state, a grouped entry beats an
     * ungrouped one. Otherwise compareByTitle decides.
     */
    private fun isHigherPriority(entry: NotificationEntry, other: NotificationEntry): Boolean =
        if (entry.isOngoing == other.isOngoing) {
            if (entry.isGrouped == other.isGrouped) {
                entry.compareByTitle(other)
            } else {
                entry.isGrouped
            }
        } else {
            other.isOngoing
        }

    private fun pickBest(list: List<NotificationEntry>): NotificationEntry? =
        if (list.size < 2) {
            if (list.isNotEmpty()) list[0] else null
        } else {
            var best : NotificationEntry? = null
            var prevGroupKey: String? = null
            var i = 0
            val n = list.size
            while (i < n) {
                val entry = list[i]
                val groupKey = entry.groupKey
                // Only the first entry of each run of the same group is considered
                if (prevGroupKey == null || prevGroupKey != groupKey) {
                    // A grouped entry needs at least two more entries of its group right after it
                    if (!entry.isGrouped || run {
                            var j = i + 1
                            var count = 0
                            val size = list.size
                            // Counts the entries right after i that share its group key. For
                            // grouped A followed by B and C of its group, the count is 2, so A
                            // qualifies.
                            while (j < size && list[j].groupKey == groupKey) {
                                count++
                                j++
                            }
                            count
                        } >= 2) {
                        if (best == null || isHigherPriority(entry, best!!)) {
                            best = entry
                        }
                        // The key is recorded only for a qualifying entry, so when a grouped
                        // leader fails, the next entry of its group is examined in its place.
                        prevGroupKey = groupKey
                    }
                }
                i++
            }
            best
        }

    private fun sameEntry(a: NotificationEntry?, b: NotificationEntry?) =
        (a === b) || (a != null && b != null && a.isSameNotification(b))

    fun attachListener(listener: NotificationRegistry.KeyListener) {
        // Delivers a held report once and resets both flags. With nothing pending, the listener is
        // not called.
        if (pendingNotify) {
            listener.onStateChanged(owner, pendingChanged)
            pendingNotify = false
            pendingChanged = false
        }
    }

    /** Empties the queue (reporting the change), so a refresh rebuilds it from the active ones. */
    fun flush() = clear()

    fun clear() {
        if (entryList.isNotEmpty()) {
            entryList.clear()
            updateCurrent()
        }
    }

    fun refreshAll() {
        val current = current
        // Entries are refreshed only while a current entry exists and is not ongoing.
        if (current != null && !current.isOngoing) {
            for (entry in entryList) {
                entry.refreshState()
            }
        }
    }

    fun add(entry: NotificationEntry): Boolean {
        if (entryList.isEmpty()) {
            entryList.add(entry)
            updateCurrent()
            return true
        }
        // A re-added entry is removed first, so it moves instead of being duplicated, and the call
        // returns false.
        val isNew = !entryList.remove(entry)
        var index = 0
        // The entry goes before the first one for which compareRecency is true, or at the end if
        // there is none.
        while (index < entryList.size && !entry.compareRecency(entryList[index])) {
            index++
        }
        entryList.add(index, entry)
        updateCurrent()
        return isNew
    }

    fun remove(entry: NotificationEntry): Boolean {
        val changed = entryList.remove(entry)
        if (changed) {
            updateCurrent()
        }
        return changed
    }

    companion object
}
