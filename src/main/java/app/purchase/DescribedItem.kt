/*
 * Sealed base whose string form is whatever each subclass's describe returns.
 */
package app.purchase

internal sealed class DescribedItem : NonInstantiableBase() {
    abstract fun describe(): String
    override fun toString() = describe()
}
