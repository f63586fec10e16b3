package app.purchase

import android.content.Intent
import android.os.Bundle

/**
 * Guards plug-in edit intents from other apps (Locale/Tasker): their extras may hold classes this
 * app can't load.
 */
object IntentChecker {
    /**
     * True when the intent's extras can be read; unreadable extras (a private or bad
     * Parcelable/Serializable slipped in) are dropped and give false.
     */
    fun isValid(intent: Intent): Boolean {
        return try {
            intent.extras?.keySet()
            true
        } catch (e: RuntimeException) {
            intent.replaceExtras(null as Bundle?)
            false
        }
    }
}
