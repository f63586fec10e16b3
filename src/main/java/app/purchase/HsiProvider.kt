package app.purchase

import dralalio.launcher.core.AppComponent

/**
 * A source of home entries (favourites, most used...): the items it offers, and the home entry
 * for one of them, or null when it doesn't offer that item.
 */
abstract class HsiProvider(protected val component: AppComponent, protected val screen: HomeScreen) {

    abstract fun items(): List<ItemInfo>

    abstract fun createItemHolder(item: ItemInfo): HomeInfoHsi?

    /** Some items changed (e.g. were launched or renamed). */
    open fun onItemsUpdated(items: List<ItemInfo>) {}
}

typealias SuggestionSource = HsiProvider

typealias BaseItemsProvider = HsiProvider
