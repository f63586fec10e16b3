package dralalio.launcher.util

import android.content.pm.PackageManager

/** The Android version flags under the name the font and theme code uses. */
typealias AndroidVersion = ApiLevels

/** The same flags under the name the promo dialogs use. */
typealias BuildInfo = ApiLevels

fun PackageManager.isPackageInstalled(packageName: String) =
    LauncherUtil.getApplicationInfoOrNull(this, packageName) != null
