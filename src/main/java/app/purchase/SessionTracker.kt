package app.purchase

import android.app.Activity
import android.app.Application
import android.os.Bundle
import dralalio.launcher.core.AppComponent
import dralalio.launcher.ui.HomeActivity

/**
 * Tracks the launcher's sessions: a session starts each time the home screen comes back after it
 * was left.
 */
class SessionTracker(app: AppComponent) : Application.ActivityLifecycleCallbacks {
    @Volatile
    private var fresh = true

    init {
        (app.context.applicationContext as? Application)?.registerActivityLifecycleCallbacks(this)
    }

    /** True on the first call of each session, false after it. */
    fun isFreshSession(): Boolean = fresh.also { fresh = false }

    override fun onActivityStopped(activity: Activity) {
        if (activity is HomeActivity) fresh = true
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
