package dralalio.launcher.core

import android.content.Context
import android.preference.PreferenceManager
import androidx.room.Room
import dralalio.launcher.savesystem.Database
import dralalio.launcher.savesystem.RemoteConfigStore

/**
 * Builds the app's one [AppComponent]: the database, the preferences, the remote config and the
 * start-up snapshot first, then the component graph on top of them.
 */
class ComponentProvider(context: Context) {
    private val context = context.applicationContext

    fun createComponent(): AppComponent {
        // The snapshot reads the database once while the graph is built, on the caller's thread.
        val database = Room.databaseBuilder(context, Database::class.java, "launcher.db")
            .allowMainThreadQueries()
            .build()
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val snapshot = SettingsSnapshot(database)
        // Fetched values take effect once activated; until then the store answers with defaults.
        val remoteConfig = RemoteConfigStore(context).also { it.refreshConfig() }
        return AppComponent(AppComponent.Params(context, preferences, remoteConfig, snapshot))
    }
}
