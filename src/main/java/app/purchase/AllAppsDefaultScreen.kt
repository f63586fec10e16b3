/*
 * Declares an empty open class, visible only within this module, for subclassing.
 */
package app.purchase

internal open class AllAppsDefaultScreen
