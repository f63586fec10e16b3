/*
 * Collects item additions, removals and binding-driven updates against a LauncherModel, then
 * replays them in one pass. addItem, removeItem, removeItems and addObserver fill the added,
 * removed and updated lists and may set the dirty flag. notifyChanged then runs each registered
 * binding, invalidates the model when dirty, and dispatches the three lists. Each binding pairs a
 * stored item with external data whose id must match at construction, and copies that data onto
 * the item when notified.
 */
package app.purchase

import dralalio.launcher.core.ExtendedLauncherComponent
import dralalio.launcher.shortcut.ShortcutEntity
import dralalio.launcher.shortcut.StoredShortcutItem
import dralalio.launcher.widget.WidgetInfo
import dralalio.launcher.widget.WidgetTile

class ItemChangeTracker(private val owner: LauncherModel) {
  private val observers = mutableListOf<ItemBinding>()
  private val added = mutableListOf<ItemInfo>()
  private val updated = mutableListOf<ItemInfo>()
  private val removed = mutableListOf<ItemInfo>()

  /**
   * Every add or remove sets this, but an observer sets it only when registered with updatePending
   * true.
   */
  private var dirty = false

  /**
   * Takes the model from the component's getLauncherModel.
   */
  constructor(component: ExtendedLauncherComponent) :
      this(component.getLauncherModel())

  fun addItem(item: ItemInfo) {
    item.makePersistable()
    owner.addItem(item)
    added += item
    dirty = true
  }

  fun removeItem(request: ItemRequest) {
    // The removed entry is built from the request before the model removes it; a null result is
    // not recorded, but the removal still goes to the model.
    owner.createItem(request)?.let(removed::add)
    owner.removeItem(request)
    dirty = true
  }

  fun removeItems(list: List<ItemRequest>) {
    // Entries are built from the whole list before the model removes those items.
    val created = owner.createItems(list)
    removed.addAll(created)
    owner.removeItems(list)
    dirty = true
  }

  fun addObserver(binding: ItemBinding, updatePending: Boolean) {
    observers += binding
    updated += binding.item
    // The flag only moves from false to true here, so an observer with updatePending false leaves
    // an earlier true value in place.
    if (!dirty && updatePending) dirty = true
  }

  /** Applies the pending bindings and reports the collected changes to the model. */
  fun notifyChanged() {
    val message = "Item info changed. Added: $added Updated: $updated Removed: $removed"
    // Nothing runs when all three lists are empty; since addObserver puts each binding's item into
    // updated, any registered observer keeps this check from returning.
    if (added.isEmpty() && updated.isEmpty() && removed.isEmpty()) return
    // Bindings run first, so the items in updated already hold their new data when the lists are
    // dispatched.
    observers.forEach(ItemBinding::notifyChanged)
    if (dirty) owner.invalidateItems()
    owner.dispatchItemChanges(added, updated, removed)
  }

  /**
   * The item is the stored object a binding changes; addObserver records it as updated.
   */
  abstract class ItemBinding {
    abstract val item: ItemInfo
    abstract fun notifyChanged()
  }

  /**
   * Updates a [StoredShortcutItem] based on an external [ShortcutEntity] instance.
   **/
  class ShortcutBinding(private val shortcut: StoredShortcutItem,
                        private val info: ShortcutEntity) : ItemBinding() {
    init {
      // Construction fails with IllegalArgumentException when the shortcut key id and the entity
      // id differ.
      require(shortcut.getKey().getId() == info.getId()) {
        "id doesn't match: ${shortcut.getKey().getId()} vs " +
            info.getId()
      }
    }

    override val item: ItemInfo get() = shortcut

    override fun notifyChanged() {
      shortcut.applyShortcut(info)
    }
  }

  /**
   * Updates a [WidgetTile] based on an external [WidgetInfo] instance.
   **/
  class WidgetBinding(private val widget: WidgetTile,
                      private val info: WidgetInfo) : ItemBinding() {
    init {
      // The widget's key id is compared with getWidgetId, which reads the info's title.
      require(widget.getKey().getId() == info.getWidgetId()) {
        "id doesn't match: ${widget.getKey().getId()} vs " +
            info.getWidgetId()
      }
    }

    override val item: ItemInfo get() = widget
    override fun notifyChanged() {
      widget.bindWidget(info)
    }
  }

  class AppBinding(private val app: AppInfoItem,
                   private val info: AppUpdate) : ItemBinding() {

    /**
     * Wraps the IconRequest in an AppUpdate; the id check in init still applies.
     */
    constructor(app: AppInfoItem, request: IconRequest) :
        this(app, AppUpdate(request))

    init {
      require(app.getKey().getId() ==
          info.getAppId()) {
        "id doesn't match: ${app.getKey().getId()} vs " +
            info.getAppId()
      }
    }

    override val item: ItemInfo get() = app

    override fun notifyChanged() {
      app.applyAppData(info)
    }
  }
}

/** The model the tracker reports to: the launcher's item model. */
private fun ExtendedLauncherComponent.getLauncherModel(): LauncherModel = launcherModel

/** Java-style reads of the item keys the bindings compare. */
private fun ItemRequest.getId(): Int = id
private fun ShortcutEntity.getId(): Int = id
/**
 * The key of an ActionItem is its itemModel request.
 */
private fun ActionItem.getKey(): ItemRequest = itemModel
private fun WidgetInfo.getWidgetId(): Int = title
