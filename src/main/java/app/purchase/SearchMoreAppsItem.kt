package app.purchase

import android.net.Uri
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.util.UrlOpener

class SearchMoreAppsItem(component: AppComponent, private val searchProvider: SearchQuerySource) : ExtraEntry(component, 22, 25769803780L) {

    private val label = component.appContext().resources.getString(R.string.search_more_apps)
    private val icon = MarketIconDrawable(component.appContext())

    override fun bindItem(holder: TileAdapter.TileViewHolder) {
        // Only search tiles have the title, secondary text and icon views used here. Any other
        // holder fails immediately.
        require(holder is SearchTileView) { "Failed requirement for $holder" }
        holder.getTitleText().text = label
        holder.getTitleText().visibility = View.VISIBLE
        holder.getSecondaryText().visibility = View.GONE
        holder.getIconView().setImageDrawable(icon)
    }

    override fun onItemClick(holder: TileAdapter.TileViewHolder, view: View) {
        openSearch(view)
    }

    fun openSearch(view: View) {
        // The query is URI-encoded so spaces and symbols survive inside the market search link.
        UrlOpener.open(activityContext, "market://search?q=" + Uri.encode(searchProvider.currentQuery()), view)
    }
}
