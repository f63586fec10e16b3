package app.purchase

import android.os.StrictMode

/**
 * VM checks of debug builds: leaked closables, SQLite objects and registrations, and activity leaks.
 */
fun applyStrictPolicy(builder: StrictMode.VmPolicy.Builder) {
    builder.detectLeakedClosableObjects()
        .detectLeakedSqlLiteObjects()
        .detectLeakedRegistrationObjects()
        .detectActivityLeaks()
}
