/*
 * Opens a fixed web page through UrlOpener, using the context of the view group given at
 * construction.
 */
package dralalio.launcher.weather

import android.view.View
import android.view.ViewGroup

import dralalio.launcher.util.UrlOpener

class PoweredByClickListener(private val group: ViewGroup): View.OnClickListener {
    override fun onClick(v: View) {
        UrlOpener.openUrl(group.context, "https://darksky.net/poweredby/")
    }
}
