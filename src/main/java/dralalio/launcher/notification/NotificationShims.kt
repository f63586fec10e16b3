/*
 * Extension members that give existing helpers the names the notification code calls. Each one
 * forwards to a single existing member and adds no logic of its own.
 */
package dralalio.launcher.notification

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.purchase.ControllerKey
import app.purchase.CrashReporter
import app.purchase.ThemingManager
import app.purchase.ThemingManager.Companion.isNightMode
import app.purchase.TileAdapter
import dralalio.launcher.util.ActivityAnimations
import dralalio.launcher.util.LauncherUtil

/* The names the notification code calls, on the app's helpers that do the work. */

val LauncherUtil.instance: LauncherUtil get() = this

/**
 * Returns the receiver itself, so a call through instance reaches the same object.
 */
val CrashReporter.instance: CrashReporter get() = this

fun CrashReporter.reportActivityNotFound(context: Context) = showAppUnavailable(context)

fun CrashReporter.report(context: Context, e: Throwable) = showError(context, e)

/**
 * Dark theme is decided only by the context's night mode.
 */
fun ThemingManager.Companion.isDarkTheme(context: Context): Boolean = context.isNightMode()

fun ActivityAnimations.makeScaleBundle(view: View?): Bundle? = makeBundle(view)

/** The header's app name / title line of a notification tile. */
val TileAdapter.NotificationPreviewViewHolder.titleText: TextView get() = appNameText

val NotificationEntry.isDismissible: Boolean get() = dismissible

/**
 * Exposes getKey() as a property, so callers can write entry.key.
 */
val NotificationEntry.key: String get() = getKey()

fun NotificationEntry.getAppInfo(): ControllerKey = appInfo

val NotificationEntry.shouldShowInline: Boolean get() = shouldShowInline()

fun NotificationEntry.hasLargeIcon(): Boolean = hasLargeIcon
