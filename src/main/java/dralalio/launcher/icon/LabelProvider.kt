/*
 * Sealed root of the types that each expose a String label.
 */
package dralalio.launcher.icon

sealed class LabelProvider {
    abstract val label: String
}
