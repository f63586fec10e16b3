package app.purchase

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import dralalio.launcher.core.ExtendedLauncherComponent

/**
 * Rating: opens the app's page in the store app.
 */
class LauncherUpdateChecker(private val launcher: ExtendedLauncherComponent) {

    /**
     * True when this build must be updated before it fetches data again. The app has no update
     * server to say so, so it never is.
     */
    val isEnabled: Boolean
        get() = false

    /**
     * Starts the store's page of this app from [view]; false when no store app can show it, so
     * the caller falls back.
     */
    fun openStorePage(view: View?): Boolean {
        val context = view?.context ?: launcher.context
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${context.packageName}"))
        if (view == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }
}
