package app.purchase

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.icon.SelectCustomIconScreen
import dralalio.launcher.notification.NotificationItem

/**
 * The rows of the actions popup, in its list (ContextualAdapter): the app's notifications, its
 * shortcuts and, for an app, "app info" and "uninstall". The launch actions are prepared before
 * the list is first used.
 */
class NotificationActions(private val core: AppComponent, private val shortcuts: List<ExtraEntry>) {
    val adapter: ContextualAdapter by lazy { ContextualAdapter(core, shortcuts + launchActions) }
    var recyclerView: RecyclerView? = null
    private var notifications: List<NotificationItem> = emptyList()
    private var launchActions: List<ExtraEntry> = emptyList()

    fun prepareLaunchActions(app: AppInfoItem) {
        launchActions = listOf(
            LaunchActionEntry(core, R.string.app_info, shortcuts.size) {
                core.context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", app.itemDescriptor.packageName, null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            },
            LaunchActionEntry(core, R.string.app_uninstall, shortcuts.size + 1) { app.onDelete(core) },
        )
        // With an icon pack applied, one of its icons can be picked as this app's custom icon.
        core.iconManager.loadIconPack()?.let { pack ->
            launchActions += LaunchActionEntry(core, R.string.app_options_edit_icon, shortcuts.size + 2) {
                core.session.clear()
                core.settings.updateScreen(SelectCustomIconScreen(core, pack, app))
            }
        }
    }

    /** A home widget's popup: "remove" asks before taking it off home. */
    fun prepareRemoveAction(widget: ItemInfo) {
        launchActions = listOf(LaunchActionEntry(core, R.string.action_remove, shortcuts.size) { widget.onDelete(core) })
    }

    fun setItems(list: List<NotificationItem>) {
        notifications = list
        adapter.setUpdatedItems(list)
    }

    fun addItem(item: NotificationItem) {
        notifications = notifications.filterNot { it.isSameItem(item) } + item
        adapter.addItem(item)
    }

    /** With no shortcut or app action to show, an empty notification list closes the popup. */
    fun canClearWhenEmpty(): Boolean = shortcuts.isEmpty() && launchActions.isEmpty()

    fun scrollToPosition(index: Int) {
        recyclerView?.scrollToPosition(index)
    }

    /** A plain row of the popup with a label, after the shortcuts; a tap runs [action]. */
    class LaunchActionEntry(core: AppComponent, val labelRes: Int, private val index: Int, private val action: (View) -> Unit) :
        ExtraEntry(core, 9, labelRes.toLong()), IndexedSource {
        override val item: CardType get() = CardType.ITEM_INFO
        override val count: Int get() = index

        override fun bind(holder: TileAdapter.TileViewHolder) {
            (holder as TextViewHolder).titleView.setText(labelRes)
        }

        override fun onClick(holder: TileAdapter.TileViewHolder, view: View) = action(view)
    }
}
