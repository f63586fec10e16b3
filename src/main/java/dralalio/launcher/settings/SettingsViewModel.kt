/*
 * Backs the settings screen by holding a settings repository and tracking the item last shown in
 * currentState. It passes each replaceDialog update to at most one attached listener and logs each
 * item key to analytics once per view model. The repository is disposed when the view model is
 * cleared.
 */
package dralalio.launcher.settings

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import app.purchase.SettingsItem
import app.purchase.SettingsRepository
import app.purchase.SettingsScreen
import de.Maxr1998.modernpreferences.Preference

import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherApplication

class SettingsViewModel(
    application: Application,
) : AndroidViewModel(application), SettingsCallback {
    /**
     * Sets the shared preference rows to at most 2 title lines and 4 summary lines before the
     * repository is created below.
     */
    init {
        val config = Preference.Config
        config.titleMaxLines = 2
        config.summaryMaxLines = 4
    }

    private val component: AppComponent = LauncherApplication.getOrCreateComponent(application)
    /**
     * Keys already sent to analytics during this view model's life.
     */
    private val loggedKeys = mutableSetOf<String>()

    private val settingsRepository = SettingsRepository(component)
    /**
     * Starts as the repository itself, until the first replaceDialog.
     */
    var currentState: SettingsItem = settingsRepository
        private set

    /**
     * Items without a key are never logged.
     */
    private fun logItemOnce(item: SettingsItem) {
        val key = item.key() ?: return
        if (!loggedKeys.contains(key)) {
            loggedKeys += key
            component.analytics.logFirebaseEvent(key)
        }
    }

    override fun onCleared() {
        super.onCleared()
        settingsRepository.dispose()
    }

    /**
     * Clears only a matching callback, so a stale callback detaching late cannot drop a newer one.
     */
    fun removeListener(callback: SettingsCallback) {
        if (listener == callback) {
            listener = null
        }
    }

    private var listener: SettingsCallback? = null

    override fun replaceDialog(update: SettingsScreen.SettingsUpdate) {
        // State is updated before notifying, so the listener sees the new currentState.
        currentState = update.item
        listener?.replaceDialog(update)
        logItemOnce(update.item)
    }

    /**
     * Replaces any earlier listener; only one is held.
     */
    fun attachListener(callback: SettingsCallback) {
        listener = callback
    }
}
