package app.purchase

import dralalio.launcher.core.AppComponent

/**
 * The empty row at the top of a picker's list (view type 1, the padding tile), as tall as the
 * toolbar in [metrics], so the first choice starts clear of the app bar.
 */
class ScrollbarHeader(appComponent: AppComponent, private val metrics: ScrollPreferences) :
    ExtraEntry(appComponent, 1, 25769803777L) {

    override fun bind(holder: TileAdapter.TileViewHolder) {
        holder.itemView.layoutParams = holder.itemView.layoutParams.apply { height = metrics.toolbarHeight }
    }
}
