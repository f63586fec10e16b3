/*
 * Holds one nullable value and prints it as Empty[value].
 */
package app.purchase

internal class EmptyWrapper(@JvmField val value: Any?) {
    override fun toString(): String = "Empty[$value]"
}
