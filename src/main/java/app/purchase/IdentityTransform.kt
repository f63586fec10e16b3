/*
 * Function object that returns its String argument unchanged, as a CharSequence.
 */
package app.purchase

private object IdentityTransform : Function1<String, CharSequence> {
    fun identity(s: String): CharSequence {
        return s
    }

    override fun invoke(s: String): CharSequence {
        identity(s)
        return s
    }
}
