package app.purchase

import dralalio.launcher.core.AppComponent

/**
 * The explanation card at the top of the hidden-apps picker (view type 27, a headline with text).
 */
class HideAppsEntry(appComponent: AppComponent, private val titleRes: Int, private val descriptionRes: Int) :
    ExtraEntry(appComponent, 27, Clock.nextSequenceId()) {

    override fun bind(holder: TileAdapter.TileViewHolder) {
        val headline = holder as? TileAdapter.HeadlineViewHolder ?: return
        headline.headerTextView.setText(titleRes)
        headline.contentTextView.setText(descriptionRes)
    }
}
