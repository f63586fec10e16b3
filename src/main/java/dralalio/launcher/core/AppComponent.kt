package dralalio.launcher.core

import android.content.Context
import android.content.SharedPreferences
import app.purchase.AppConfigStore
import app.purchase.EventUpdateCallback
import app.purchase.FabBinder
import app.purchase.ResourceProvider
import app.purchase.SessionController
import app.purchase.SessionTracker
import app.purchase.TaskerProfileManager
import app.purchase.WorkspacePresenter
import dralalio.launcher.savesystem.Database
import dralalio.launcher.savesystem.RemoteConfigStore
import dralalio.launcher.scrollbar.ScrollbarPresenter
import dralalio.launcher.ui.ActivityTracker
import dralalio.launcher.widget.WidgetManager

class AppComponent(rz: Params) : ComponentBase(rz) {

    /**
     * Base-class properties are built before these, and these are built top to bottom.
     */
    val widgetManager2 = WidgetManager.of(this)

    val helper = EventUpdateCallback(this)

    val storage = FabBinder(this)

    val settings2 = WorkspacePresenter(this)

    val settings: WorkspacePresenter get() = settings2

    val cache = SessionTracker(this)

    /**
     * Declared after settings2 and storage because it takes both as arguments.
     */
    val scrollController: ScrollbarPresenter = ScrollbarPresenter(this, this.settings2, this.storage)

    val resources = ResourceProvider(this)

    val session = SessionController(this)

    val theme = TaskerProfileManager(this)

    val activityTracker = ActivityTracker()

    val appConfigs = AppConfigStore(this)

    /**
     * Runs after every property above exists, so both objects can reach any of them.
     */
    init {
        settings2.initialize()
        resources.init()
    }

    class Params(
        val context: Context,
        val settings: SharedPreferences,
        val saveManager: RemoteConfigStore,
        val snapshot: SettingsSnapshot
    ) {
        /**
         * Taken from the snapshot so both share one database instance.
         */
        val database: Database = snapshot.database

        val preferences: SharedPreferences get() = settings
    }
}
