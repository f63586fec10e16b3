package app.purchase

import android.content.Context
import android.widget.Toast
import dralalio.launcher.R

/**
 * Told when the store page for rating could not be opened.
 */
object RateFallback {
    fun reportError(context: Context) {
        Toast.makeText(context, R.string.rate_not_available, Toast.LENGTH_SHORT).show()
    }
}
