package dralalio.launcher.lock_screen

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.os.Build
import android.provider.Settings
import app.purchase.BillingManager
import dralalio.launcher.core.ExtendedLauncherComponent

/**
 * The lock-screen action (pro): a double tap on the home scrollbar turns the screen off. Without
 * root it locks through the app's accessibility service (Android 9+); on older systems it needs
 * root.
 */
class LockScreen(private val launcher: ExtendedLauncherComponent, private val billing: BillingManager) {

    /** The action is on (pref LOCK_SCREEN_ACTION_ENABLED) and the user has pro. */
    val isTapEnabled: Boolean
        get() = launcher.preferences.getBoolean(KEY_ENABLED, false) && billing.proState.isPro

    fun isSupported(): Boolean = true

    fun onDoubleTap() {
        if (!isTapEnabled) return
        if (isAvailableWithoutRoot()) {
            val service = LockAccessibilityService.instance
            if (service != null) {
                service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN)
            } else {
                // The service is off: the user turns it on in the system's accessibility settings
                launcher.context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        } else {
            runCatching { Runtime.getRuntime().exec(arrayOf("su", "-c", "input keyevent 26")) }
        }
    }

    companion object {
        const val KEY_ENABLED = "dralalio.launcher.key.LOCK_SCREEN_ACTION_ENABLED"

        fun isAvailableWithoutRoot(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
    }
}
