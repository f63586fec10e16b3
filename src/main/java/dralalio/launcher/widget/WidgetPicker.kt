package dralalio.launcher.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.Intent
import android.os.Bundle
import app.purchase.PermissionChecks
import dralalio.launcher.core.AppComponent

/**
 * Gets an app widget id for a provider: allocates it, binds it (asking the user for the bind
 * permission when the app doesn't hold it), stores the widget on home and tells the listener.
 */
class WidgetPicker(private val app: AppComponent, private val manager: WidgetManager) :
    PermissionChecks.PermissionRequirement {

    interface Listener {
        fun onAppWidgetIdSelected(appWidgetId: Int)
    }

    private class Pending(val info: AppWidgetProviderInfo, val appWidgetId: Int, val listener: Listener?)

    private var pending: Pending? = null

    init {
        app.permissionChecks.addListener(this)
    }

    fun pick(info: AppWidgetProviderInfo, activity: Activity, isExceededWidgetLimit: Boolean,
             listener: Listener?, extras: Bundle?) {
        if (isExceededWidgetLimit) return
        val appWidgetId = manager.host.allocateAppWidgetId()
        val bound = AppWidgetManager.getInstance(activity)
            .bindAppWidgetIdIfAllowed(appWidgetId, info.profile, info.provider, extras)
        if (bound) {
            onBound(Pending(info, appWidgetId, listener))
            return
        }
        pending = Pending(info, appWidgetId, listener)
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_BIND)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, info.provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER_PROFILE, info.profile)
        extras?.let { intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, it) }
        activity.startActivityForResult(intent, REQUEST_BIND_APPWIDGET)
    }

    private fun onBound(picked: Pending) {
        manager.addToHome(picked.info, picked.appWidgetId)
        picked.listener?.onAppWidgetIdSelected(picked.appWidgetId)
    }

    override fun onRequestResult(activity: Activity, requestCode: Int, permission: String, granted: Boolean) = false

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, intentResult: Intent?): Boolean {
        if (requestCode != REQUEST_BIND_APPWIDGET) return false
        val picked = pending ?: return true
        pending = null
        if (resultCode == Activity.RESULT_OK) {
            onBound(picked)
        } else {
            // Bind permission refused: the id is given back.
            manager.host.deleteAppWidgetId(picked.appWidgetId)
        }
        return true
    }

    companion object {
        const val REQUEST_BIND_APPWIDGET = 5405
    }
}
