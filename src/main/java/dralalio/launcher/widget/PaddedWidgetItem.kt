/*
 * Presents a widget holder as a home-screen list entry of type WIDGET, which a TileAdapter binds
 * into a HomeTileWidget view holder after applying the widget_padding top padding. Content
 * equality depends on the holder and the padding, and the column span can be overridden per
 * instance.
 */
package dralalio.launcher.widget

import android.view.View
import app.purchase.Bindable
import app.purchase.ExtraEntry
import app.purchase.HomeHsi
import app.purchase.HsiType
import app.purchase.ItemInfo
import app.purchase.TileAdapter
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent

class PaddedWidgetItem(appComponent: AppComponent,
                         private val holder: WidgetTile,
                         /** The columns the widget spans (HomeScreen passes the column count when swapped); 0 leaves the default. */
                         private val spanSize: Int)
  : ExtraEntry(appComponent, 18, 25769803779L), HomeHsi,
    Bindable {

  override fun bind(viewHolder: TileAdapter.TileViewHolder) {
    val topPadding: Int = this.topPadding
    // Padding is only reset when it differs, so rebinding a recycled view that already has it
    // skips setPadding; the left, right and bottom sides are kept.
    if (viewHolder.itemView.paddingTop != topPadding) {
      val itemView = viewHolder.itemView
      itemView.setPadding(itemView.paddingLeft, topPadding, itemView.paddingRight, itemView.paddingBottom)
    }
    (viewHolder as HomeTileWidget).setModel(holder)
  }

  /**
   * Top padding is the widget_padding dimension.
   */
  private val topPadding: Int =
    context.resources.getDimensionPixelOffset(R.dimen.widget_padding)

  private val type: HsiType = HsiType.WIDGET

  override fun type(): HsiType {
    return type
  }
  override fun position() = 0
  /** A long press opens the widget's actions popup, as on the other tiles. */
  override fun onLongClick(viewHolder: TileAdapter.TileViewHolder, view: View): Boolean {
    appComponent.session.openFromView(holder, view)
    return true
  }
  override fun getSpanCount(): Int {
    // A spanSize of 3 spans three columns, while 0 or a negative value falls back to the base
    // span.
    return if (spanSize > 0) spanSize else super.getSpanCount()
  }
  override fun hasSameContent(other: ExtraEntry): Boolean {
    // Entries that are not the same item never match; one that is the same item but not a
    // PaddedWidgetItem makes this throw.
    return if (!super.isSameItem(other)) {
      false
    } else when {
      other === this -> true
      other is PaddedWidgetItem -> {
        holder == other.holder && topPadding == other.topPadding
      }
      else -> {
        throw IllegalArgumentException("Failed requirement.")
      }
    }
  }
  override fun toString(): String {
    return "Gg7uyxipW8cG(Og7uyxipWuAqdn0KbZ4=$holder)"
  }
  override val bindKey: ItemInfo
    get() = holder
}
