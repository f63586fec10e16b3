package dralalio.launcher.util

/** The platform version checks, under the name the state tracker uses. */
typealias SdkChecks = ApiLevels
