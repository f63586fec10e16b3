/*
 * Shows one Sesame shortcut action other than "open" as a list item of type 4, keyed by the
 * category's hash. The item is owned by the shortcut's package, or by the Sesame package when that
 * is null. The label is bound at construction, and the icon is resolved by category. Opening
 * launches the action intent through launchWithAuth. The exception is a "call" on an older Android
 * where the CALL_PHONE permission can still be requested, which only triggers that request.
 */
package dralalio.launcher.sesame

import android.Manifest
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import app.purchase.ControllerKey
import app.purchase.ExtraEntry
import app.purchase.FeatureFlags
import app.purchase.ItemInfo
import app.purchase.ItemRequest
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.scrollbar.ScrollbarItem
import dralalio.launcher.util.AndroidVersions
import kotlinx.coroutines.launch
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.ShortcutAction

class ShortcutActionItem(
        component: LauncherComponent,
        val shortcut: SesameShortcut,
        val action: ShortcutAction
) : ItemInfo(
        component,
        ControllerKey(shortcut.packageName ?: "ninja.sesame.app.edge", component.cacheStore.user),
        ItemRequest(action.category.hashCode(), 4)
) {
    init {
        // Construction throws IllegalArgumentException for the "open" category.
        require(action.category != "open")
        // Binds at the same category hash used as the request id, so both indexes match.
        bindLabel(action.category.hashCode())
    }

    fun bindLabel(index: Int) {
        // A null action label is bound as an empty string.
        bindData(index, action.label ?: "", "#", null, 0, ScrollbarItem.none, 0, 0)
    }

    override fun createIcon(): Drawable {
        return ShortcutIconResolver.getActionIcon(launcher, action.category, shortcut.packageName ?: "")
    }

    override val isDraggable: Boolean
        get() = FeatureFlags.isDragEnabled()

    override fun onOpen(appComponent: AppComponent, view: View?, extraEntry: ExtraEntry?, options: Bundle?) {
        // Every non-call action, and any call on Android 7.1 or later, launches directly.
        if (action.category != "call" || AndroidVersions.isAtLeastNougatMr1) {
            return appComponent.sesame.launchWithAuth(action.intent
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED))
        }

        // A call below 7.1 still launches before 6.0, or when CALL_PHONE is granted or cannot be
        // requested. Only a call on 6.0–7.0 with a missing, requestable permission falls through
        // to the request.
        if (!AndroidVersions.isAtLeastMarshmallow
                || appComponent.permissionManager.hasPermission(Manifest.permission.CALL_PHONE)
                || !appComponent.permissionManager.canRequest()
        ) {
            return appComponent.sesame.launchWithAuth(action.intent
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED))

        }

        // Only ask for the call permission here; the intent is not started in this case
        appComponent.launch {
            appComponent.permissionManager.requestPermission(Manifest.permission.CALL_PHONE)
        }
    }
}
