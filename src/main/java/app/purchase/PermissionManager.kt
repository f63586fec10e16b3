package app.purchase

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

enum class PermissionResult {
    GRANTED, DENIED, DENIED_FOREVER
}

/**
 * Runtime permissions: checks them, asks for them through the launcher activity that is shown
 * (PermissionChecks hands the results back) and explains a permission that was refused for good.
 */
class PermissionManager(private val context: Context, private val checks: PermissionChecks) :
    PermissionChecks.PermissionRequirement {
    private val waiting = HashMap<String, MutableList<Continuation<PermissionResult>>>()

    init {
        checks.addListener(this)
    }

    fun hasPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /** The calendar permission, which the at-a-glance tile and the calendar settings need. */
    fun hasPermission(): Boolean = hasPermission(android.Manifest.permission.READ_CALENDAR)

    fun hasCalendarPermission(): Boolean = hasPermission()

    /** A launcher activity is shown that can ask. */
    fun canRequest(): Boolean = checks.currentActivity != null

    fun requestPermission(permission: String) {
        checks.currentActivity?.let { ActivityCompat.requestPermissions(it, arrayOf(permission), REQUEST_CODE) }
    }

    /** Explains why [permission] is needed and offers the app's system settings to grant it. */
    fun requestPermission(component: LauncherComponent, permission: String, messageRes: Int) {
        if (hasPermission(permission)) return
        component.dialogManager.show {
            setMessageRes(messageRes)
            setButtonResources(R.string.button_grant_permission) { _, _ ->
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
        }
    }

    /** Asks for [permission] (when it is missing) and waits for the user's answer. */
    suspend fun awaitPermission(permission: String): PermissionResult {
        if (hasPermission(permission)) return PermissionResult.GRANTED
        if (!canRequest()) return PermissionResult.DENIED
        return suspendCancellableCoroutine { cont ->
            waiting.getOrPut(permission) { ArrayList() }.add(cont)
            requestPermission(permission)
        }
    }

    override fun onRequestResult(activity: Activity, requestCode: Int, permission: String, granted: Boolean): Boolean {
        val list = waiting.remove(permission) ?: return false
        val result = when {
            granted -> PermissionResult.GRANTED
            ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) -> PermissionResult.DENIED
            else -> PermissionResult.DENIED_FOREVER
        }
        list.forEach { it.resume(result) }
        return true
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, intentResult: Intent?): Boolean = false

    companion object {
        const val REQUEST_CODE = 5404
    }
}
