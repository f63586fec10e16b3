// Stand-in for Firebase Remote Config (not served): there is no remote backend, so every value is
// a static default and fetchAndActivate never activates anything new.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

interface FirebaseRemoteConfigValue {
    val source: Int
    fun asBoolean(): Boolean
    fun asString(): String
    fun asLong(): Long
}

class FirebaseRemoteConfig private constructor() {

    /** No remote value and no in-app default: the static value of the source is returned. */
    fun getValue(key: String): FirebaseRemoteConfigValue = StaticValue

    /** Nothing was fetched, so nothing new is activated. */
    fun fetchAndActivate(): Task<Boolean> = Tasks.forResult(false)

    private object StaticValue : FirebaseRemoteConfigValue {
        override val source get() = VALUE_SOURCE_STATIC
        override fun asBoolean() = false
        override fun asString() = ""
        override fun asLong() = 0L
    }

    companion object {
        const val VALUE_SOURCE_STATIC = 0
        const val VALUE_SOURCE_DEFAULT = 1
        const val VALUE_SOURCE_REMOTE = 2

        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
