package app.purchase

import android.app.Activity
import android.content.Intent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.Observer
import dralalio.launcher.ui.BaseLauncherActivity
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.ChangeTracker
import java.lang.ref.WeakReference
import java.util.ArrayList

/** A one-argument callback; lambdas pass for it. */
typealias Callback1<P, R> = (P) -> R

class PermissionChecks {
    val dispatcher = HomeActionDispatcher()
    private val listeners = ArrayList<PermissionRequirement>()
    private val observers = ChangeTracker<Callback1<WeakReference<BaseLauncherActivity>, Unit>>()

    private var lastActivity: WeakReference<BaseLauncherActivity>? = null

    /** The launcher activity in front (the last resumed) unless it is finishing: where permissions are asked. */
    val currentActivity: BaseLauncherActivity?
        get() = lastActivity?.get()?.takeUnless { it.isFinishing }

    fun observe(activity: BaseLauncherActivity) {
        lastActivity = WeakReference(activity)
        observers.observe(activity, WeakActivityObserver(activity))
        // An activity coming back to the front (home after settings) is where the next request goes.
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) lastActivity = WeakReference(activity)
        })
    }

    fun finishOtherActivities() {
        forEachActivity(FinishNonHomeAction)
    }

    fun dispatchRequestResult(
        activity: Activity,
        requestCode: Int,
        permission: String,
        granted: Boolean,
    ) {
        // Iterate over a copy so that a listener can add or remove listeners from inside its
        // callback without a ConcurrentModificationException.
        for (listener in ArrayList(listeners)) {
            listener.onRequestResult(activity, requestCode, permission, granted)
        }
    }

    fun removeListener(listener: PermissionRequirement) {
        listeners.remove(listener)
    }

    fun addListener(listener: PermissionRequirement) {
        // Duplicates are ignored, so each listener is called at most once per dispatch.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    /**
     * The action is published through observers. It reaches the activities registered by observe()
     * as a WeakReference to each.
     */
    fun forEachActivity(action: Callback1<WeakReference<BaseLauncherActivity>, Unit>) {
        observers.setValue(action)
        // The action is for the activities shown now: one that starts later must not replay it.
        observers.setValue(NoAction)
    }

    /** Explains [permission] and offers the system settings (see PermissionManager). */
    fun showPermissionDialog(component: dralalio.launcher.core.LauncherComponent, permission: String, messageRes: Int) =
        component.permissionManager.requestPermission(component, permission, messageRes)

    fun dispatchActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        // Every listener is called in turn, and the Boolean each one returns is ignored. A copy is
        // iterated, as in dispatchRequestResult, so a listener can remove itself from its callback.
        for (listener in ArrayList(listeners)) {
            listener.onActivityResult(activity, requestCode, resultCode, data)
        }
    }

    private class WeakActivityObserver<T>(private val activity: BaseLauncherActivity) : Observer<T> {
        override fun onChanged(value: T) {
            // Unchecked cast. forEachActivity only publishes Callback1 values.
            dispatch(value as Callback1<WeakReference<BaseLauncherActivity>, Unit>)
        }

        fun dispatch(callback: Callback1<WeakReference<BaseLauncherActivity>, Unit>) {
            // A weak reference keeps the callback from holding the activity alive.
            val ref = WeakReference(activity)
            callback.invoke(ref)
        }
    }

    private object NoAction : Callback1<WeakReference<BaseLauncherActivity>, Unit> {
        override fun invoke(reference: WeakReference<BaseLauncherActivity>) {}
    }

    private object FinishNonHomeAction : Callback1<WeakReference<BaseLauncherActivity>, Unit> {
        override fun invoke(reference: WeakReference<BaseLauncherActivity>) {
            finishIfNotHome(reference)
        }

        fun finishIfNotHome(reference: WeakReference<BaseLauncherActivity>) {
            val activity = reference.get()
            // A cleared reference is skipped. HomeActivity is never finished, so only the other
            // launcher activities close.
            if (activity != null && activity !is HomeActivity) {
                activity.finish()
            }
        }
    }

    interface PermissionRequirement {
        fun onRequestResult(
            activity: Activity,
            requestCode: Int,
            permission: String,
            granted: Boolean,
        ): Boolean

        fun onActivityResult(
            activity: Activity,
            requestCode: Int,
            resultCode: Int,
            intentResult: Intent?,
        ): Boolean
    }
}
