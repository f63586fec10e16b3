/*
 * Models a launchable launcher item whose display data is set by subclasses through bindData and
 * whose icon is built lazily through createIcon. bindData must run before the label, title or sort
 * key are read, since those fields are lateinit. loadIcon and setImageAsync share the isIconCached
 * flag, so createIcon runs at most once per item after caching. Subclasses implement onOpen and
 * report launches through openDefaultAction. Equality follows itemModel alone, and the companion
 * chooses one of two comparators from a preference.
 */
package app.purchase

import android.app.ActivityOptions
import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.dialog.ChoiceItem
import dralalio.launcher.scrollbar.ScrollbarItem
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class ActionItem(
    protected val launcher: LauncherComponent,
    val itemDescriptor: ControllerKey,
    val itemModel: ItemRequest
) : ItemDisplay {

    val itemKey: String
        get() = itemDescriptor.key

    protected val context: Context = launcher.context
    /**
     * Spans are held in AtomicInteger so each get and set is atomic and visible across threads,
     * unlike the plain fields beside them.
     */
    private val spanX: AtomicInteger = AtomicInteger()
    private val spanY: AtomicInteger = AtomicInteger()
    /**
     * Reading label or title before bindData, through getLabel, getDisplayName, toString or either
     * comparator, throws UninitializedPropertyAccessException.
     */
    private lateinit var label: String
    private lateinit var title: String
    private var icon: Drawable? = null
    var rank: Int = 0
        private set
    open lateinit var sortKey: ScrollbarItem
        protected set
    /**
     * Starting at 0 lets the first tryClick with any non-negative time succeed.
     */
    private var nextAllowedClickTime: Long = 0
    override var isIconCached = false

    open val isEditable: Boolean
        get() = false

    open val isPersistable: Boolean
        get() = false

    override fun getIcon(): Drawable? = icon

    open val isDraggable: Boolean
        get() = false

    open val isDismissable: Boolean
        get() = false

    open val isIconLoadable: Boolean
        get() = true

    abstract override fun createIcon(): Drawable?

    abstract fun onOpen(appComponent: AppComponent, view: View? = null, extraEntry: ExtraEntry? = null, options: Bundle? = optionsFor(view))

    open fun onSetupView(appComponent: AppComponent, bounds: Rect, options: Bundle) {}

    open fun onDelete(appComponent: AppComponent) {
        throw UnsupportedOperationException()
    }

    override fun isDragging(): Boolean = false

    protected fun bindData(itemId: Int, name: String, title: String, icon: Drawable?, rank: Int, sortKey: ScrollbarItem, spanX: Int, spanY: Int) {
        // A mismatched id throws IllegalArgumentException before any field changes.
        require(itemId == itemModel.id) { "id doesn't match: $itemId vs ${itemModel.id}" }
        this.label = name
        this.title = title
        this.rank = rank
        this.sortKey = sortKey
        this.spanX.set(spanX)
        this.spanY.set(spanY)
        setIcon(icon)
        // Only a non-null icon counts as cached, so binding with null leaves loadIcon to call
        // createIcon later.
        this.isIconCached = getIcon() != null
    }

    suspend fun loadIcon(): Drawable? {
        if (isIconCached) {
            return getIcon()
        } else {
            // createIcon runs on the IO dispatcher, and the flag is set even when it returns null,
            // so a null icon is not rebuilt.
            setIcon(withContext(Dispatchers.IO) { createIcon() })
            isIconCached = true
            return getIcon()
        }
    }

    fun setImageAsync(textView: TextViewHolder) {
        if (isIconCached) {
            textView.setImage(getIcon())
            return
        }

        // The launched job is handed to the holder before it finishes.
        textView.setLoadJob(launcher.launch {
            loadIcon()
            // If the job was cancelled after loading, the holder is not updated. The icon still
            // stays cached on the item.
            if (isActive) {
                textView.onImageLoaded(getIcon())
            }
        })
    }

    protected fun showRemoveConfirmationDialog(titleId: Int, block: (ChoiceItem, View) -> Unit) {
        launcher.launch {
            // The icon is loaded first so the dialog opens with it, and block runs only from the
            // positive button.
            val icon: Drawable? = loadIcon()

            launcher.dialogManager.show {
                setMessage(label)
                setIcon(icon, false)
                setTitleResChecked(titleId)
                setButtonResources(R.string.button_okay, positive = block)
                setCancelButton()
            }
        }
    }

    /** After the item was opened: records the launch (analytics, most used). */
    protected fun recordLaunch(component: AppComponent, tile: ExtraEntry?) = openDefaultAction(component, tile)

    /** Whether the item may be pinned to home. */
    open fun isPinnable(): Boolean = true

    protected fun openDefaultAction(component: AppComponent, tile: ExtraEntry?) {
        // Analytics is logged before the feed manager is told, both with this item.
        launcher.analytics.logLaunch(component, this, tile)
        component.feedManager.onItemLaunched(this)
    }

    fun setIcon(icon: Drawable?) {
        this.icon = icon
    }

    // Returns true at most once every 30 minutes of the given time.
    fun tryClick(currentTime: Long): Boolean {
        return if (currentTime >= nextAllowedClickTime) {
            // With 1,000 the call returns true and the next allowed time becomes 1,801,000, so a
            // call at 1,800,999 returns false and one at 1,801,000 returns true.
            nextAllowedClickTime = currentTime + 1_800_000L
            true
        } else {
            false
        }
    }

    fun makePersistable(): ActionItem {
        // validate runs before the isPersistable check, so an invalid model fails there even on a
        // persistable item.
        itemModel.validate()
        return if (isPersistable) this else throw IllegalStateException("ItemInfo can only be persisted if isPersistable is set to true")
    }

    override fun getDisplayName(): CharSequence {
        return label
    }

    fun getSpanX(): Int {
        return spanX.get()
    }

    fun setSpanX(spanX: Int) {
        this.spanX.set(spanX)
    }

    fun getSpanY(): Int {
        return spanY.get()
    }

    fun getTitle(): String {
        return title
    }

    fun getLabel(): String {
        return label
    }

    fun getItemType(): Int {
        return itemModel.type
    }

    override fun equals(other: Any?): Boolean {
        // Two items with equal itemModel are equal even when their labels, icons or spans differ,
        // matching hashCode below.
        return (this === other) || (other is ActionItem && this.itemModel == other.itemModel)
    }

    override fun hashCode(): Int {
        return this.itemModel.hashCode()
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append(label).append('(').append(itemModel).append(')')
        return sb.toString()
    }

    companion object {
        private val smartSortComparator: Comparator<ActionItem> = Comparator { i, i2 ->
            var result: Int = i.sortKey.compareTo(i2.sortKey)
            if (result != 0) {
                result
            } else {
                // With equal keys and spanX 2 for i2 and 1 for i, the result is 1, so i2 sorts
                // before i.
                result = i2.getSpanX() - i.getSpanX()
                if (result != 0) {
                    result
                } else {
                    result = i2.getSpanY() - i.getSpanY()
                    if (result != 0) {
                        result
                    } else {
                        result = i.title.compareTo(i2.title)
                        if (result != 0) {
                            result
                        } else {
                            // Subtracting ids gives higher ids first as the last tie-break.
                            i2.itemModel.id - i.itemModel.id
                        }
                    }
                }
            }
        }
        private val titleComparator: Comparator<ActionItem> = Comparator { i, i2 ->
            val sortKeyResult: Int = i.sortKey.compareTo(i2.sortKey)
            if (sortKeyResult != 0) {
                sortKeyResult
            } else {
                val titleResult: Int = i.title.compareTo(i2.title)
                if (titleResult != 0) {
                    titleResult
                } else {
                    i2.itemModel.id - i.itemModel.id
                }
            }
        }

        /** Launch animation from [view], if any. */
        fun optionsFor(view: View?): Bundle? =
            view?.let { ActivityOptions.makeScaleUpAnimation(it, 0, 0, it.width, it.height).toBundle() }

        fun comparatorFor(launcherComponent: LauncherComponent): Comparator<ActionItem> {
            // The preference defaults to true, so smart sorting applies when it was never set.
            return if (launcherComponent.preferences.getBoolean("dralalio.launcher.key.SMART_SORT", true))
                smartSortComparator
            else
                titleComparator
        }
    }
}
