package app.purchase

import android.view.View
import dralalio.launcher.core.AppComponent
import dralalio.launcher.scrollbar.ScrollbarItem

/**
 * The row of one item (an app, shortcut or action) in a tile list: its title and icon; a tap
 * opens the item, a long press opens its actions popup.
 */
open class TextRowItem(
    appComponent: AppComponent,
    viewType: Int,
    override val item: ItemInfo,
    /** The order rows of this kind are sorted in, if any. */
    val comparator: Comparator<ItemInfo>? = null,
    stableId: Long = Clock.firstFlaggedId(item)
) :
    ExtraEntry(appComponent, viewType, stableId), Bindable {

    override val bindKey: ItemInfo
        get() = item

    override val section: ScrollbarItem
        get() = item.sortKey

    private var hideLabel = false

    override fun setHideLabel(hide: Boolean) {
        hideLabel = hide
    }

    override fun bind(holder: TileAdapter.TileViewHolder) {
        val textHolder = holder as? TextViewHolder ?: return
        textHolder.titleView?.text = if (hideLabel) "" else item.getTitle()
        item.setImageAsync(textHolder)
        // The dot tells that the app has notifications.
        (holder as? BadgedTileViewHolder)?.badgeView?.visibility =
            if (appComponent.notifier.hasNotifications(item.itemDescriptor)) View.VISIBLE else View.GONE
    }

    override fun onClick(holder: TileAdapter.TileViewHolder, view: View) {
        item.onOpen(appComponent, view, this)
    }

    override fun onLongClick(holder: TileAdapter.TileViewHolder, view: View): Boolean {
        appComponent.session.openFromView(item, view)
        return true
    }

    override fun isSameItem(other: ExtraEntry): Boolean =
        other is TextRowItem && javaClass == other.javaClass && item == other.item

    /** The same item object: a rebuilt item (new icon shape, pack or size) is bound again. */
    override fun hasSameContent(other: ExtraEntry): Boolean =
        other is TextRowItem && item === other.item && item.getTitle() == other.item.getTitle() && hideLabel == other.hideLabel

    override fun equals(other: Any?): Boolean = super.equals(other) && other is TextRowItem && item == other.item

    override fun hashCode(): Int = item.hashCode()

    override fun toString(): String = "Row(${item})"
}
