package app.purchase

import android.content.Context

/** Reports an error that happened in [context]'s work (a screen that then closes). */
fun Throwable.logErrorWithContext(context: Context) = CrashReporter.report(this)
