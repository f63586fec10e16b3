package dralalio.launcher.savesystem

import android.content.SharedPreferences
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.SystemStateTracker

/**
 * Preferences-backed save store: the version of the saved item data, part of the system state key.
 */
class SaveStore(private val preferences: SharedPreferences) {

    fun stateVersion(): Int = preferences.getInt("dralalio.launcher.key.STATE_VERSION", 1)

    /**
     * Records the current system state once the app is up; a changed state is stored anew.
     */
    fun init(component: AppComponent) {
        SystemStateTracker(component).save()
    }
}
