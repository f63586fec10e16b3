package dralalio.launcher.core

/**
 * The component the Sesame integration is built with (ComponentBase hands itself in).
 */
typealias LauncherCore = ComponentBase
