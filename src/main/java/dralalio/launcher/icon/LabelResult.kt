/*
 * Holds a fixed label string as a LabelProvider.
 */
package dralalio.launcher.icon

class LabelResult(override val label: String) : LabelProvider()
