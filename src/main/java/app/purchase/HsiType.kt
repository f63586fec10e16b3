package app.purchase

/**
 * Kinds of home entries, in the order the home list shows them (HomeScreen.HsiComparator sorts
 * by ordinal, then by position); the providers' kinds follow the order of HomeScreen's providers.
 */
enum class HsiType {
    CLOCK,
    MUSIC_PLAYER,
    PINNED,
    WIDGET,
    CONTEXTUAL,
    MUSIC,
    MOST_USED_INFO,
    MOST_USED,
    INFO,
}

typealias HomeItemType = HsiType

typealias TileType = HsiType

/**
 * An entry of the home list: its kind and its place among the entries of that kind.
 */
interface HomeHsi {
    fun type(): HsiType

    fun position(): Int
}

/**
 * An entry that stands for one item (TileAdapter.indexOfApp finds an item's row by it).
 */
interface Bindable {
    val bindKey: ItemInfo
}
