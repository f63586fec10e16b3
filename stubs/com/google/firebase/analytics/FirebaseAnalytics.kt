// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which sends events to
// Google's servers: here events go to the log while collection is on.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log
import java.util.UUID

class FirebaseAnalytics private constructor() {
    private var collectionEnabled = true

    /** This installation's id, made on first use. */
    val firebaseInstanceId: String by lazy { UUID.randomUUID().toString() }

    fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
    }

    fun logEvent(name: String, params: Bundle?) {
        if (collectionEnabled) Log.i("FirebaseAnalytics", "$name $params")
    }

    companion object {
        private var instance: FirebaseAnalytics? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): FirebaseAnalytics =
            instance ?: FirebaseAnalytics().also { instance = it }
    }
}
