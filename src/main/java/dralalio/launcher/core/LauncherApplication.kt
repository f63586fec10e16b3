/*
 * Application entry point. In debuggable builds it first plants a Timber debug tree and turns on
 * StrictMode, then registers a ComponentProvider. The companion creates AppComponent lazily and
 * drops the provider once it has been used. onTerminate disposes the component and clears all
 * state, so init can run again.
 */
package dralalio.launcher.core

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.StrictMode
import app.purchase.applyStrictPolicy
import timber.log.Timber

class LauncherApplication : Application() {

    private fun initDebugFlags() {
        // Reads the debuggable bit from the manifest-derived application flags.
        debuggable = (this.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        if (debuggable) {
            Timber.plant(Timber.DebugTree())

            enableStrictMode()
        }
    }

    private fun enableStrictMode() {
        // Detects every thread violation except disk reads and writes, and both logs it and shows
        // a dialog.
        val threadPolicy = StrictMode.ThreadPolicy.Builder().detectAll()
            .permitDiskReads()
            .permitDiskWrites()
            .penaltyLog()
            .penaltyDialog()
            .build()

        StrictMode.setThreadPolicy(threadPolicy)

        val vmPolicyBuilder = StrictMode.VmPolicy.Builder()
        // The VM builder goes through applyStrictPolicy before penaltyLog is added.
        applyStrictPolicy(vmPolicyBuilder)
        StrictMode.setVmPolicy(vmPolicyBuilder
            .penaltyLog()
            .build()
        )
    }

    override fun onCreate() {
        super.onCreate()
        initDebugFlags()
        init(this)
    }

    override fun onTerminate() {
        super.onTerminate()
        component?.dispose()
        component = null
        // A provider that built no component is dropped too, so the next init makes a new one.
        provider = null
        isInitialized = false
    }

    companion object {

        var debuggable: Boolean = false
            private set

        private var provider: ComponentProvider? = null

        @Volatile
        private var component: AppComponent? = null

        var isInitialized: Boolean = false
            private set

        fun getOrCreateComponent(context: Context): AppComponent {
            // Double-checked locking: the volatile field is read without the lock, then read again
            // inside it so only one thread builds the component.
            return component ?: synchronized(this) {
                component ?: run {
                    init(context)
                    provider!!.createComponent().also {
                        component = it
                        provider = null
                    }
                }
            }
        }

        @Synchronized
        fun init(context: Context) {
            // Repeat calls return at once; require throws IllegalArgumentException if a provider
            // exists while not initialized.
            if (isInitialized) return

            require(provider == null)
            provider = ComponentProvider(context)
            isInitialized = true
        }
    }
}
