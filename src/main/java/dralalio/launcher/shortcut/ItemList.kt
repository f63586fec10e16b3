package dralalio.launcher.shortcut

import app.purchase.ItemRequest

/**
 * A list of items in the order the user gave them: each entry is an item (keyed by its
 * [ItemRequest]) at its position.
 */
class ItemList(val entries: List<Entry>) {
    class Item(val key: ItemRequest)

    class Entry(val item: Item, val position: Int)
}
