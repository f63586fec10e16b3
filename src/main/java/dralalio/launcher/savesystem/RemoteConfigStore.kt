/*
 * Wraps Firebase Remote Config and returns only values that came from the server, or null
 * otherwise, so callers can fall back to their own defaults. List getters parse comma-separated
 * strings on top of getString. refreshConfig fetches and activates values, then notifies the
 * registered listeners only when activation actually applied new values.
 */
package dralalio.launcher.savesystem

import android.content.Context
import app.purchase.logError
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue

class RemoteConfigStore(context: Context) {

    /**
     * Listeners are only ever added here, and each one is called from the fetch completion
     * callback.
     */
    private val listeners = ArrayList<RemoteConfigListener>()
    private val config: FirebaseRemoteConfig

    init {
        // The Firebase app must be initialized before getInstance, which needs a default app to
        // exist.
        FirebaseApp.initializeApp(context)
        config = FirebaseRemoteConfig.getInstance()
    }

    // Only values that actually came from the remote backend are returned
    private fun getRemoteValue(key: String): FirebaseRemoteConfigValue? {
        val value = config.getValue(key)
        // Default and static values yield null, so an unset key and a key missing on the server
        // read the same.
        return if (value.source == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE) value else null
    }

    fun getBoolean(key: String): Boolean? {
        return getRemoteValue(key)?.asBoolean()
    }

    fun getIntList(key: String): List<Int>? {
        // "1,2,3" gives [1, 2, 3]. "1,x" or "1, 2" throws on toInt because parts are not trimmed;
        // that error is logged and null is returned.
        val stringList: List<String> = getStringList(key) ?: return null
        if (stringList.isEmpty()) {
            return listOf()
        }

        try {
            return stringList.map { it.toInt() }
        } catch (e: NumberFormatException) {
            logError(e)
        }

        return null
    }

    fun addListener(listener: RemoteConfigListener) {
        listeners.add(listener)
    }

    fun getString(key: String): String? {
        return getRemoteValue(key)?.asString()
    }

    fun getStringList(key: String): List<String>? {
        return getString(key)?.let {
            if (it.isEmpty()) {
                listOf()
            } else {
                // No trimming and no dropping of blanks, so "a,,b" becomes ["a", "", "b"].
                it.split(",")
            }
        }
    }

    fun refreshConfig() {
        config.fetchAndActivate().addOnCompleteListener(object : OnCompleteListener<Boolean> {
            override fun onComplete(task: Task<Boolean>) {
                // result is false when the fetched values were already active, so listeners hear
                // only of real changes.
                if (task.isSuccessful && task.result) {
                    for (listener in listeners) {
                        listener.onConfigChanged()
                    }
                }
            }
        })
    }

    fun getLong(key: String): Long? = getRemoteValue(key)?.asLong()
}
