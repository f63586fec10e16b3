package app.purchase

import dralalio.launcher.core.AppComponent
import dralalio.launcher.widget.PaddedWidgetItem
import dralalio.launcher.widget.WidgetTile

/**
 * The widgets stored for home (the model's widget tiles, read from their rows at start), each as a
 * widget entry of the home list.
 */
class WidgetsProvider(appComponent: AppComponent, homeScreen: HomeScreen) : HsiProvider(appComponent, homeScreen) {

    override fun items(): List<ItemInfo> =
        getComponent().model().allItems().filter { it is WidgetTile && it.mode == WidgetTile.MODE_ON_LAUNCHER }

    override fun createItemHolder(item: ItemInfo): ExtraEntry? =
        if (item is WidgetTile && item in items()) PaddedWidgetItem(getComponent(), item, 0) else null
}
