/*
 * Declares an empty singleton object with no members.
 */
package app.purchase

object Placeholder
