/*
 * Watches package installs and removals through a receiver registered in init, and calls
 * onInstalled or onRemoved on every listener whose packageName matches the broadcast's package.
 * addListener links each listener back to the watcher, which lets the listener's isInstalled ask
 * the package manager.
 */
package app.purchase

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager

/**
 * Tells listeners when their app is installed or removed.
 */
class PackageWatcher(private val context: Context) : BroadcastReceiver() {
    private val listeners = mutableListOf<PackageListener>()

    /** Follows one package; [isInstalled] asks the package manager. */
    open class PackageListener(val packageName: String) {
        // Null until addListener; isInstalled then answers false.
        internal var watcher: PackageWatcher? = null

        open fun onInstalled() {}

        open fun onRemoved() {}

        fun isInstalled(): Boolean = watcher?.isInstalled(packageName) ?: false
    }

    init {
        context.registerReceiver(this, IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            // These actions carry the package as a package: data URI, so without this scheme the
            // filter matches none of them.
            addDataScheme("package")
        })
    }

    fun addListener(listener: PackageListener) {
        listener.watcher = this
        listeners += listener
    }

    /**
     * getPackageInfo throws for an unknown package, which maps to false.
     */
    fun isInstalled(packageName: String) = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    override fun onReceive(context: Context, intent: Intent) {
        // An intent without data is dropped.
        val packageName = intent.data?.schemeSpecificPart ?: return
        // An update sends REMOVED and ADDED with EXTRA_REPLACING; the app stays installed.
        if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return
        for (listener in listeners.filter { it.packageName == packageName }) {
            if (intent.action == Intent.ACTION_PACKAGE_ADDED) listener.onInstalled() else listener.onRemoved()
        }
    }
}
