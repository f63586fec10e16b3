/*
 * Keeps the ordered, duplicate-free list of action items for one feed and writes it to the
 * database. Every change goes through setItems, which updates both the plain property and an
 * atomic reference that other threads read through itemsSnapshot. Kind 0 feeds register with the
 * manager when created, and they tell each listener that accepts their id about every change.
 * Added items are handed to sub feeds, which drop them and notify in turn. Adding, removing and
 * replacing items each end with save, which writes the whole list on the IO dispatcher.
 */
package app.purchase

import dralalio.launcher.core.LauncherComponent
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

open class FeedData(
    manager: FeedManager,
    launcher: LauncherComponent,
    id: Int,
    kind: Int,
    items: List<ActionItem> = emptyList()
) : BaseFeed(manager, launcher, id, kind), Iterable<ActionItem>, Marker {
    
    /**
     * Written only through setItems, which keeps itemsRef in step.
     */
    var items = items
        private set
        
    /**
     * Atomic mirror of items, so itemsSnapshot can be read from other threads without touching the
     * plain var.
     */
    private val itemsRef = AtomicReference(items)
    
    val itemsSnapshot: List<ActionItem>
        get() = itemsRef.get() ?: emptyList()
    
    /**
     * Stays null until setSubFeeds is called; while it is null, notifyChildren does nothing.
     */
    private var subFeeds: List<FeedData>? = null
    
    init {
        // Kind 0 marks a default feed
        if (kind == 0) {
            manager.setFeed(this)
        }
    }
    
    // Items added to this feed are taken out of its sub feeds
    private fun notifyChildren(additions: List<ActionItem>) {
        subFeeds?.forEach { it.onItemsRemoved(additions) }
    }
    
    override fun addItems(addItems: List<ActionItem>) {
        val currentItems = items
        // Drops items already present and duplicates within the batch: current [a, b] plus [b, c,
        // c] gives newItems [c].
        val newItems = addItems.filter { !currentItems.contains(it) }.distinct()
        
        // With nothing new, there are no listener calls, no sub feed updates and no save.
        if (newItems.isEmpty()) return
        
        for (item in newItems) {
            item.makePersistable()
        }
        
        // The list is replaced before listeners run, so they see the new contents.
        setItems(currentItems + newItems)
        
        if (kind == 0) {
            for (item in newItems) {
                for (listener in manager.listeners) {
                    if (listener.accepts(id)) {
                        listener.onItemAdded(id, item)
                    }
                }
            }
        }
        
        // Sub feeds remove these items and fire their own removal listeners if they are kind 0.
        notifyChildren(newItems)
        save()
    }
    
    override fun onItemsRemoved(removedItems: List<ActionItem>) {
        removeItems(removedItems, true)
    }
    
    private fun removeItems(removedItems: List<ActionItem>, notifyListeners: Boolean) {
        val currentItems = items
        if (currentItems.isEmpty()) return
        
        // Keeps the current order; entries of removedItems that are not in this feed are ignored.
        val toRemove = currentItems.filter { it in removedItems }
        if (toRemove.isEmpty()) return
        
        for (item in toRemove) {
            item.makePersistable()
        }
        
        val remaining = currentItems.filter { it !in toRemove }
        setItems(remaining)
        
        // Silent removals skip listeners but still save.
        if (notifyListeners && kind == 0) {
            for (item in toRemove) {
                for (listener in manager.listeners) {
                    if (listener.accepts(id)) {
                        listener.onItemRemoved(id, item)
                    }
                }
            }
        }
        
        save()
    }
    
    open fun removeItemsSilently(removedItems: List<ActionItem>) {
        removeItems(removedItems, false)
    }
    
    private fun setItems(items: List<ActionItem>) {
        this.items = items
        itemsRef.set(items)
    }
    
    private fun save() {
        if (shouldSave()) {
            // Captures the list now, so the background write stores this state even if items
            // changes before the write runs.
            val currentItems = items
            val message = "Save feed: $this"
            launcher.launch(Dispatchers.IO) {
                try {
                    // A duplicate fails require with IllegalArgumentException, which is caught and
                    // reported like a store failure, so nothing is written.
                    require(currentItems.distinct().size == currentItems.size)
                    launcher.database.feedStore.replaceFeedEntries(id, kind, currentItems)
                } catch (e: Exception) {
                    e.report()
                }
            }
        }
    }
    
    /**
     * Returning false skips the database write, while memory and listeners are still updated.
     */
    open fun shouldSave(): Boolean = true
    
    /**
     * Replaces the list without persisting it and without notifying listeners or sub feeds.
     */
    fun assignItems(items: List<ActionItem>) {
        setItems(items)
    }
    
    fun setSubFeeds(feeds: List<FeedData>) {
        subFeeds = feeds
    }
    
    fun indexOfItem(item: ActionItem): Int {
        return items.indexOf(item)
    }
    
    override fun replaceItems(newItems: List<ActionItem>) {
        val oldItems = items
        // Example: old [a, b] and new [b, c, c] give the list [b, c], added [c] and removed [a].
        val newItemsList = newItems.distinct()
        
        for (item in newItemsList) {
            item.makePersistable()
        }
        
        setItems(newItemsList)
        
        if (kind == 0) {
            val addedItems = newItemsList.filter { it !in oldItems }
            val removedItems = oldItems.filter { it !in newItemsList }
            
            for (listener in manager.listeners) {
                if (listener.accepts(id)) {
                    listener.onItemsReplaced(id, oldItems, newItems, addedItems, removedItems)
                }
            }
            
            // Here only kind 0 feeds pass additions down, whereas addItems always does.
            notifyChildren(addedItems)
        }
        
        save()
    }
    
    fun containsItem(item: ActionItem): Boolean {
        return items.contains(item)
    }
    
    override fun hasItems(): Boolean {
        return items.isNotEmpty()
    }
    
    /**
     * Identity is the id alone, so feeds of different kinds that share an id compare equal;
     * hashCode agrees.
     */
    override fun equals(other: Any?): Boolean {
        return other is FeedData && other.id == id
    }
    
    override fun hashCode(): Int {
        return id
    }
    
    override fun toString(): String {
        val typeName = describeType()
        return "$typeName: $items"
    }
    
    // Kinds: 0 default, 1 action, 2 contextual; default feeds are told apart by id
    private fun describeType(): String {
        return when (kind) {
            0 -> when (id) {
                1 -> "Media"
                2 -> "Imported"
                4 -> "Favorites"
                5 -> "Home widget"
                6 -> "Most used"
                7 -> "Most used blacklist"
                9 -> "Blacklist"
                else -> "DefaultFeed($id)"
            }
            1 -> "ActionFeed($id)"
            2 -> "ContextualFeed($id)"
            else -> "Feed($kind|$id)"
        }
    }
    
    /**
     * Iterates the list current at call time; a later setItems swaps in a new reference rather
     * than changing this one.
     */
    override fun iterator(): Iterator<ActionItem> {
        return items.iterator()
    }
}
