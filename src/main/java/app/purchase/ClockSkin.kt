/*
 * Empty open class, visible within the module, that others can subclass.
 */
package app.purchase

internal open class ClockSkin
