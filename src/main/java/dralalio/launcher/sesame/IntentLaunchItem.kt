package dralalio.launcher.sesame

import android.content.Intent
import android.os.Bundle
import android.view.View
import app.purchase.ExtraEntry
import app.purchase.ScrollItem
import dralalio.launcher.core.AppComponent
import dralalio.launcher.scrollbar.ScrollbarItem
import dralalio.launcher.util.LauncherUtil

/**
 * A scroll item whose only job is to fire a fixed intent when opened.
 */
class IntentLaunchItem(
        component: AppComponent,
        private val intent: Intent
) : ScrollItem(
        component,
        10
) {
    override var scrollState = ScrollbarItem.create()

    override fun onOpen(component: AppComponent, view: View, entry: ExtraEntry, bundle: Bundle?) {
        // Passes the drag state so the launch can take whether a drag is under way into account.
        LauncherUtil.launchIntent(component.isDragging, intent)
    }
}
