/*
 * Open, module-internal subclass of AllAppsDefaultScreen that adds no members.
 */
package app.purchase

internal open class DefaultConfig : AllAppsDefaultScreen()
