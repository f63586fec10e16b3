package common

import android.content.pm.PackageInfo
import androidx.core.content.pm.PackageInfoCompat
import app.purchase.CrashReporter

/** Error reports and error toasts go through the app's CrashReporter. */
typealias ErrorReporter = CrashReporter

fun getLongVersionCode(info: PackageInfo): Long = PackageInfoCompat.getLongVersionCode(info)

@JvmName("logErrorOf")
fun Throwable.logError() = CrashReporter.report(this)
