/*
 * Wraps an arbitrary Intent as a launchable list item with a blank icon and no scrollbar section.
 * Its request id comes from the intent's filter hash with type 10, and opening starts a copy of
 * that intent in a new task.
 */
package dralalio.launcher.sesame

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import app.purchase.ControllerKey
import app.purchase.ExtraEntry
import app.purchase.ItemInfo
import app.purchase.ItemRequest
import dralalio.launcher.core.AppComponent
import dralalio.launcher.scrollbar.ScrollbarItem

class IntentLaunchItem(
        component: AppComponent,
        private val intent: Intent
) : ItemInfo(
        component,
        ControllerKey(component.context.packageName, component.cacheStore.user),
        ItemRequest(intent.filterHashCode() and 0xFFFFFF, 10)
) {
    override var sortKey: ScrollbarItem = ScrollbarItem.none

    override fun createIcon(): Drawable = ColorDrawable(0)

    override fun onOpen(appComponent: AppComponent, view: View?, extraEntry: ExtraEntry?, options: Bundle?) {
        // Not started while the item is being dragged.
        if (!isDragging()) context.startActivity(Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), options)
    }
}
