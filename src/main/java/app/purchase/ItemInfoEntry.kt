package app.purchase

import android.view.View
import dralalio.launcher.core.AppComponent

/**
 * A row of the actions popup for one item (an app shortcut): its icon and label; a tap opens it.
 * [index] keeps the item's place in the stored shortcut order.
 */
class ItemInfoEntry(appComponent: AppComponent, val info: ItemInfo, val index: Int) :
    ExtraEntry(appComponent, 9, Clock.nextOffsetId()), Bindable, IndexedSource {

    override val item: CardType get() = CardType.ITEM_INFO

    override val count: Int get() = index

    override val bindKey: ItemInfo
        get() = info

    override fun bind(holder: TileAdapter.TileViewHolder) {
        val textHolder = holder as TextViewHolder
        textHolder.titleView.text = info.getDisplayName()
        info.setImageAsync(textHolder)
    }

    override fun onClick(holder: TileAdapter.TileViewHolder, view: View) {
        info.onOpen(appComponent, view, this)
    }

    override fun isSameItem(other: ExtraEntry): Boolean = other is ItemInfoEntry && info == other.info

    override fun hasSameContent(other: ExtraEntry): Boolean = isSameItem(other) && index == (other as ItemInfoEntry).index
}
