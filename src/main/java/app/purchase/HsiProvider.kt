package app.purchase

import dralalio.launcher.core.AppComponent

/**
 * A source of home entries (favourites, most used...): the items it offers, and the home entry
 * for one of them, or null when it doesn't offer that item.
 */
abstract class HsiProvider(private val appComponent: AppComponent, protected val screen: HomeScreen) {

    // Named apart on the JVM so a subclass may keep its own `component` property.
    @JvmName("component")
    fun getComponent(): AppComponent = appComponent

    abstract fun items(): List<ItemInfo>

    abstract fun createItemHolder(item: ItemInfo): ExtraEntry?

    /** Some items changed (e.g. were launched or renamed). */
    open fun onItemsUpdated(items: List<ItemInfo>) {}

    /** Feed [section] (favourites, most used...) changed. */
    open fun onRankingChanged(section: Int) {}
}

typealias SuggestionSource = HsiProvider

typealias BaseItemsProvider = HsiProvider
