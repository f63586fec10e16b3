// Stand-in for Firebase core (com.google.firebase:firebase-common), which is set up from a Google
// services config and talks to Firebase servers: here it only remembers the application context.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {
    companion object {
        @Volatile
        private var instance: FirebaseApp? = null

        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp? {
            return instance ?: FirebaseApp(context.applicationContext).also { instance = it }
        }
    }
}
