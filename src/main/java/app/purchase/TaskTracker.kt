/*
 * Relays the home activity's start and resume to the registered edge listeners. It registers
 * itself for the application's activity lifecycle callbacks when it is built. When HomeActivity
 * starts or resumes, it refreshes each listener's isSupported from whether that listener's package
 * is installed, then calls the listener's onStart or onResume. Other activities and other
 * lifecycle events are ignored, and a listener hears only of events after it registers.
 */
package app.purchase

import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.os.Bundle
import dralalio.launcher.core.ComponentBase
import dralalio.launcher.sesame.EdgeHost
import dralalio.launcher.ui.HomeActivity

/**
 * Tells the registered edge integrations when the home screen starts and resumes, and whether
 * their app is installed.
 */
class TaskTracker(private val core: ComponentBase) : EdgeHost, Application.ActivityLifecycleCallbacks {
    private val listeners = mutableListOf<EdgeHost.EdgeListener>()

    /**
     * When the application context isn't an Application, nothing is registered and the listeners
     * are never called.
     */
    init {
        (core.context.applicationContext as? Application)?.registerActivityLifecycleCallbacks(this)
    }

    override fun register(listener: EdgeHost.EdgeListener) {
        listeners += listener
    }

    private fun forEachListener(action: (EdgeHost.EdgeListener) -> Unit) {
        // Iterates a copy, so a listener that registers another during its callback doesn't break
        // the loop.
        for (listener in listeners.toList()) {
            listener.isSupported = try {
                core.context.packageManager.getPackageInfo(listener.packageName, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
            action(listener)
        }
    }

    override fun onActivityStarted(activity: Activity) {
        if (activity is HomeActivity) forEachListener { it.onStart() }
    }

    override fun onActivityResumed(activity: Activity) {
        if (activity is HomeActivity) forEachListener { it.onResume() }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
