package dralalio.launcher.shortcut

import android.view.View
import app.purchase.ExtraEntry
import app.purchase.ItemInfo
import app.purchase.ItemOrigin
import app.purchase.Section
import app.purchase.TextViewHolder
import app.purchase.TileAdapter
import dralalio.launcher.core.AppComponent
import kotlinx.coroutines.launch

/**
 * The "add shortcut" screen: the apps' create-shortcut activities and the stored shortcuts
 * (ShortcutManager.getItemsForIcon); a tap creates or pins that shortcut.
 */
class AddShortcutPage(appComponent: AppComponent) : Section(appComponent, ItemOrigin.SHORTCUT_PREVIEW) {

    override fun onShow() {
        super.onShow()
        launcher.launch {
            val manager = launcher.shortcutManager
            // On the main thread, where Sesame's recents (ShortcutItem) must be built.
            val items = manager.getItemsForIcon(launcher.iconManager.createShaper())
            setHsiList(items.mapTo(ArrayList<ExtraEntry>()) { Row(launcher, it) })
        }
    }

    /** One shortcut source, shown with its icon and label. */
    private class Row(appComponent: AppComponent, override val item: ItemInfo) : ExtraEntry(appComponent, 9) {
        override fun bind(holder: TileAdapter.TileViewHolder) {
            val textHolder = holder as TextViewHolder
            textHolder.titleView.text = item.getDisplayName()
            item.setImageAsync(textHolder)
        }

        override fun onClick(holder: TileAdapter.TileViewHolder, view: View) {
            appComponent.shortcutManager.onItemOpened(item)
        }

        override fun isSameItem(other: ExtraEntry) = other is Row && item == other.item
    }
}
