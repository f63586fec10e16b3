/*
 * A search result tile that offers to continue the current query in an app store. bind fills a
 * SearchTileView with a fixed label and icon, and a click opens a market search URL built from
 * whatever query the SearchQuerySource returns at that moment.
 */
package app.purchase

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.util.UrlOpener

class SearchMoreAppsItem(component: AppComponent, private val searchProvider: SearchQuerySource) : ExtraEntry(component, 2, 25769803780L) {

    private val label = component.context.resources.getString(R.string.search_more_apps)
    /**
     * The icon is resolved once at construction, so a store app installed or removed later shows
     * up only when the item is recreated.
     */
    private val icon = marketIcon(component.context)

    override fun bind(holder: TileAdapter.TileViewHolder) {
        require(holder is SearchTileView) { "Failed requirement for $holder" }
        holder.titleView.text = label
        holder.titleView.visibility = View.VISIBLE
        holder.secondaryText.visibility = View.GONE
        holder.iconView.setImageDrawable(icon)
    }

    override fun onClick(holder: TileAdapter.TileViewHolder, view: View) {
        openSearch(view)
    }

    fun openSearch(view: View) {
        // Uri.encode escapes the query, e.g. "a b" becomes a%20b, so it stays a single URL
        // parameter.
        UrlOpener.openUrl(view.context, "market://search?q=" + Uri.encode(searchProvider.currentQuery()))
    }

    /** The icon of the store app that handles the search, or the search icon without one. */
    private fun marketIcon(context: Context): Drawable? =
        context.packageManager.resolveActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=")),
            PackageManager.MATCH_DEFAULT_ONLY)?.loadIcon(context.packageManager)
            ?: context.getDrawable(R.drawable.ic_search_24dp)
}
