package dralalio.launcher.shortcut

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import app.purchase.ControllerKey
import app.purchase.CrashReporter
import app.purchase.ExtraEntry
import app.purchase.ItemInfo
import app.purchase.ItemRequest
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.ExtendedLauncherComponent
import dralalio.launcher.icon.IconManager
import dralalio.launcher.scrollbar.ScrollbarItem

/**
 * A stored shortcut as a launcher item (type 2): an app shortcut of LauncherApps (entity type 0),
 * launched through the shortcut manager, or a legacy shortcut intent (type 1).
 */
class StoredShortcutItem(private val core: ExtendedLauncherComponent, entity: ShortcutEntity) : ItemInfo(
    core,
    ControllerKey(entity.packageName, core.cacheStore.getUser(entity.lastUsed)),
    ItemRequest(entity.id, 2)
) {
    var entity: ShortcutEntity = entity
        private set

    /** Shortcut id of the app (LauncherApps key). */
    val id: String get() = entity.shortcutId

    val type: Int get() = entity.type

    val flags: Int get() = entity.state

    val controllerKey: ControllerKey get() = itemDescriptor

    /** Stored in the shortcut table, so it may be added to the launcher's items. */
    override val isPersistable: Boolean
        get() = true

    /** A shortcut of a user that is no longer there is not shown. */
    val isValid: Boolean get() = itemDescriptor.user != null

    init {
        applyShortcut(entity)
    }

    fun applyShortcut(entity: ShortcutEntity) {
        this.entity = entity
        bindData(entity.id, entity.label, entity.shortName, null, entity.priority, ScrollbarItem.none, 0, 0)
    }

    override fun createIcon(): Drawable =
        IconManager.decodeIconBitmap(entity.iconData ?: entity.icon) ?: ColorDrawable(0)

    override fun onOpen(appComponent: AppComponent, view: View?, extraEntry: ExtraEntry?, options: Bundle?) {
        val manager = appComponent.shortcutManager
        if (entity.type == 0) {
            val started = manager.startPinnedShortcut(entity.packageName, entity.shortcutId, null, options, itemDescriptor.user)
            if (!started) manager.showShortcutErrorMessage(this)
        } else {
            try {
                val intent = Intent.parseUri(entity.intentAction, 0).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent, options)
            } catch (e: Exception) {
                CrashReporter.report(e)
                manager.showShortcutErrorMessage(this)
            }
        }
    }

    fun getKey(): ItemRequest = itemModel
}
