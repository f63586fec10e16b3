package app.purchase

import android.graphics.drawable.Drawable

/**
 * ItemInfo is the launcher item (app, shortcut, widget, action) under the name most callers use;
 * ActionItem is the class.
 */
typealias ItemInfo = ActionItem

/**
 * Icon and display side of an item.
 */
interface ItemDisplay {
    var isIconCached: Boolean

    fun getIcon(): Drawable?

    fun createIcon(): Drawable?

    fun isDragging(): Boolean

    fun getDisplayName(): CharSequence
}
