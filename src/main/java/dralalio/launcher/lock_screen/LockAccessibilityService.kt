/*
 * Holds a static handle to the running accessibility service so other code can call its global
 * actions.
 */
package dralalio.launcher.lock_screen

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent

/**
 * Accessibility service that only performs the lock action for LockScreen; it reads no events.
 */
class LockAccessibilityService : AccessibilityService() {

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }

    override fun onUnbind(intent: Intent?): Boolean {
        instance = null
        return super.onUnbind(intent)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    companion object {
        /**
         * Volatile, so a reader on any thread sees the latest value. It is set on connect and
         * cleared on unbind, so it is null before connection and after unbinding.
         */
        @Volatile
        var instance: LockAccessibilityService? = null
            private set
    }
}
