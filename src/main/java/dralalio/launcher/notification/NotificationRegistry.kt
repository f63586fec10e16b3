/*
 * Groups NotificationEntry objects into one NotificationQueue per ControllerKey, the key being
 * each entry's getAppInfo(). add and remove go through register and unregister. setOwner stores a
 * KeyListener and hands it to every existing queue, while flush asks each queue to flush.
 */
package dralalio.launcher.notification

import app.purchase.ControllerKey

class NotificationRegistry {

    private var owner: KeyListener? = null
    private val entries = HashMap<ControllerKey, NotificationQueue>()

    private fun register(key: ControllerKey, entry: NotificationEntry) {
        val existing = entries[key]
        if (existing != null) {
            existing.add(entry)
        } else {
            // The first entry for a key starts a new queue, built with that entry, the key and
            // this registry; later entries for the key are appended to it.
            entries[key] = NotificationQueue(entry, key, this)
        }
    }

    private fun unregister(key: ControllerKey, entry: NotificationEntry) {
        val queue = entries[key] ?: return
        // An entry missing from its key's queue leaves the registry unchanged.
        if (!queue.remove(entry)) {
            return
        }
        // The queue stays registered even when it becomes empty.
        queue.entries.isEmpty()
    }

    fun flush() {
        entries.keys.forEach { key ->
            entries[key]?.flush()
        }
    }

    fun setOwner(listener: KeyListener?) {
        owner = listener
        if (listener != null) {
            // Only queues that exist now receive the listener; passing null stores null without
            // touching the queues.
            listener.let { entries.values.forEach { q -> q.attachListener(it) } }
        }
    }

    fun getEntry(key: ControllerKey): NotificationQueue? = entries[key]

    operator fun get(key: ControllerKey): NotificationQueue? = entries[key]

    /** The owner under the names the listener and the queues use. */
    var callback: KeyListener?
        get() = owner
        set(value) = setOwner(value)
    val listener: KeyListener? get() = owner

    fun add(entry: NotificationEntry) {
        register(entry.getAppInfo(), entry)
    }

    fun getKeys(): Set<ControllerKey> = entries.keys

    fun getEntries(): Collection<NotificationQueue> = entries.values

    fun queues(): Collection<NotificationQueue> = entries.values

    fun getOwner(): KeyListener? {
        return owner
    }

    fun remove(entry: NotificationEntry) {
        unregister(entry.getAppInfo(), entry)
    }

    interface KeyListener {
        fun onStateChanged(key: ControllerKey, active: Boolean)
    }
}

typealias NotificationGroups = NotificationRegistry
