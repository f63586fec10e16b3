package dralalio.launcher.util

/** The Android version flags under the name the shortcut and profile code uses. */
typealias AndroidVersions = ApiLevels
