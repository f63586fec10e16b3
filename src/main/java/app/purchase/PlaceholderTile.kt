package app.purchase

import dralalio.launcher.R
import dralalio.launcher.core.AppComponent

/**
 * The empty-state row of a contextual list that has no tiles.
 */
class PlaceholderTile(appComponent: AppComponent) : ExtraEntry(appComponent, 13), IndexedSource {
    override val count: Int get() = 0

    override val item: CardType get() = CardType.EMPTY_STATE

    override fun bind(holder: TileAdapter.TileViewHolder) {
        (holder as? TileAdapter.HeaderViewHolder)?.headerTextView?.setText(R.string.toast_no_profiles)
    }
}
