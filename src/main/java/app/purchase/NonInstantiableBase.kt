/*
 * Declares an empty internal sealed class, which cannot be instantiated directly.
 */
package app.purchase

@Suppress("unused")
internal sealed class NonInstantiableBase
