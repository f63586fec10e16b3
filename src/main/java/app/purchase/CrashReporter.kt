/*
 * Reports non-fatal throwables to Firebase Crashlytics and shows error toasts for common launcher
 * failures. The member report and logError overloads and the top-level Throwable extensions all
 * lead into report(e, message), and showError pairs a toast with such a report.
 */
package app.purchase

import android.content.Context
import android.widget.Toast
import dralalio.launcher.R
import dralalio.launcher.util.LauncherUtil
import com.google.firebase.crashlytics.FirebaseCrashlytics

object CrashReporter {
    @JvmStatic
    fun report(e: Throwable, message: String?) {
        logException(e, message)
        try {
            // The throwable is wrapped in a new RuntimeException so the optional message travels
            // with it as the recorded exception's message, e.g. report(e, "sync") records
            // RuntimeException("sync", e).
            val exception = if (message == null) {
                RuntimeException(e)
            } else {
                RuntimeException(message, e)
            }

            // An Exception thrown while recording is caught here, so a reporting failure does not
            // reach the caller.
            FirebaseCrashlytics.getInstance().recordException(exception)
        } catch (logEx: Exception) {
            val failure = "logging exception failed: ${logEx.message}"
        }
    }

    @JvmStatic
    fun report(e: Throwable) = report(e, null)

    @JvmStatic
    fun logError(e: Throwable, message: String? = null) = report(e, message)

    fun reportException(e: Throwable) = report(e)

    fun showUnknownError(context: Context) {
        showToast(context, R.string.error_unknown)
    }

    fun showShortcutError(context: Context) {
        // When the app is not the default launcher, a different hint is shown and stays on screen
        // longer, as a long toast instead of showToast's short one.
        if (LauncherUtil.isDefaultLauncher(context)) {
            showToast(context, R.string.error_shortcut_not_available)
        } else {
            Toast.makeText(context, context.getString(R.string.error_shortcut_not_default), Toast.LENGTH_LONG).show()
        }
    }

    fun showError(context: Context, e: Throwable, message: String? = null) {
        showToast(context, R.string.error_unknown)
        report(e, message)
    }

    fun showAppUnavailable(context: Context) {
        showToast(context, R.string.error_app_not_available)
    }

    fun showActivityNotFound(context: Context) = showAppUnavailable(context)

    /** Falls back to the launcher's own home screen. */
    fun startHomeActivity(context: Context) = LauncherUtil.showHomeScreen(context)

    fun logException(e: Throwable, message: String? = null) {
        val text = "logException: message: $message cause: $e\nstackTrace: ${e.stackTrace.joinToString("\n")}"
    }

    fun showToast(context: Context, id: Int) {
        Toast.makeText(context, context.getString(id), Toast.LENGTH_SHORT).show()
    }
}

/** Reports a non-fatal error. */
fun logError(e: Throwable) = CrashReporter.report(e)

@JvmName("logErrorOf")
fun Throwable.logError() = CrashReporter.report(this)

fun Throwable.report() = CrashReporter.report(this)
