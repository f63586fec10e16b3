package dralalio.launcher.ui

import java.lang.ref.WeakReference

/**
 * The launcher activity in the foreground (set on resume, cleared on pause), for the parts that
 * need an activity to show something in.
 */
class ActivityTracker {
    private var current: WeakReference<BaseLauncherActivity>? = null
    private val listeners = ArrayList<(WeakReference<BaseLauncherActivity>) -> Unit>()

    val currentActivity: BaseLauncherActivity?
        get() = current?.get()

    fun setCurrentActivity(activity: BaseLauncherActivity?) {
        val ref = activity?.let { WeakReference(it) }
        current = ref
        if (ref != null) ArrayList(listeners).forEach { it(ref) }
    }

    /** Called with each activity that comes to the foreground. */
    fun addListener(listener: (WeakReference<BaseLauncherActivity>) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (WeakReference<BaseLauncherActivity>) -> Unit) {
        listeners.remove(listener)
    }
}
