/*
 * Shows a hosted app widget inside a tile's FrameLayout, taking a view from the host's widget
 * manager whenever the tile's widget id changes. Nothing is added until the runnable posted in
 * init marks the holder attached. Until then setModel only stores the model and refresh does
 * nothing. Once attached, setModel resizes the current view and forces the resize when the mode
 * differs from lastMode.
 */
package dralalio.launcher.widget

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.purchase.CrashReporter
import app.purchase.TileAdapter
import app.purchase.TileInteractionListener
import dralalio.launcher.core.AppComponent

class HomeTileWidget(
    component: AppComponent,
    listener: TileInteractionListener,
    view: View,
) : TileAdapter.TileViewHolder(component, listener, view) {
    private var currentView: LauncherAppWidgetHostView? = null
    private var attached = false
    private var lastMode: Int? = null
    private var model: WidgetTile? = null

    init {
        // Runs later from the view's message queue, so a model set before then is shown here once.
        view.post {
            if (!attached) {
                attached = true
                model?.let { updateView(it) }
            }
        }
    }

    private fun updateView(tile: WidgetTile) {
        currentView?.let { (itemView as FrameLayout).removeView(it) }
        currentView = host.widgetManager.obtainWidgetView(tile, this)?.also { widgetView ->
            if (attached) {
                tile.applyLayoutSize(itemView, widgetView, true)
            }
            (widgetView.parent as? ViewGroup)?.removeView(widgetView)
            try {
                (itemView as ViewGroup).addView(widgetView)
            } catch (e: Exception) {
                CrashReporter.report(e)
            }
        }
    }

    fun refresh() {
        if (!attached) return
        model?.let {
            updateView(it)
        }
    }

    override fun isDragEnabled(): Boolean = true

    override fun toString() = "Gg7uyxipRf0qbHwLZ5VWdw(Og7uyxipWvopdA=${model})"

    fun setModel(model: WidgetTile) {
        // With the same widget id the view is kept and only resized below.
        if (this.model == null || this.model?.widgetId != model.widgetId) {
            this.model = model
            if (attached) {
                updateView(model)
            }
        }
        if (attached) {
            currentView?.let { widgetView ->
                model.applyLayoutSize(
                    itemView, widgetView,
                    lastMode == null || model.mode != lastMode
                )
            }
        }
        if (lastMode == null || lastMode != model.mode) {
            lastMode = model.mode
        }
    }
}
