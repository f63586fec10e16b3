package dralalio.launcher.widget

import app.purchase.Bindable
import app.purchase.ExtraEntry
import app.purchase.ItemInfo
import app.purchase.ItemType
import app.purchase.SpanSizeProvider
import app.purchase.TileAdapter
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent

class PaddedWidgetItem(appComponent: AppComponent,
                         private val holder: WidgetTile,
                         extraPadding: Int)
  : ExtraEntry(appComponent, 18, 25769803779L), SpanSizeProvider,
    Bindable {

  /**
   * Stays 0 because nothing here assigns it.
   */
  private var spanSize = 0

  override fun bind(viewHolder: TileAdapter.TileViewHolder) {
    val topPadding: Int = this.topPadding
    // Padding is only reset when it differs, so a recycled view keeps its other three sides and
    // skips a needless relayout.
    if (viewHolder.itemView.paddingTop != topPadding) {
      val itemView = viewHolder.itemView
      itemView.setPadding(itemView.paddingLeft, topPadding, itemView.paddingRight, itemView.paddingBottom)
    }
    (viewHolder as HomeTileWidget).setModel(holder)
  }

  /**
   * Top padding is the widget_padding dimension plus extraPadding; with 8 px and 4 extra it is 12
   * px.
   */
  private val topPadding: Int =
    left.resources.getDimensionPixelOffset(R.dimen.widget_padding) + extraPadding

  private val type: ItemType = ItemType.WIDGET

  override fun getType(): ItemType {
    return type
  }
  override fun getSpanSize(): Int {
    return spanSize
  }
  /**
   * Entries differ unless the base comparison agrees; after that, another PaddedWidgetItem matches
   * only with the same holder and top padding, and any other subtype throws.
   */
  override fun sameAs(other: ExtraEntry): Boolean {
    return if (!super.sameAs(other)) {
      false
    } else when {
      other === this -> true
      other is PaddedWidgetItem -> {
        holder == other.holder && topPadding == other.topPadding
      }
      else -> {
        throw IllegalArgumentException("Failed requirement.".toString())
      }
    }
  }
  override fun toString(): String {
    return "Gg7uyxipW8cG(Og7uyxipWuAqdn0KbZ4=$holder)"
  }
  override fun getHolder(): ItemInfo {
    return holder
  }
}
