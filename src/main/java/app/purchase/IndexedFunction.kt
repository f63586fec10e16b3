/*
 * A Function that also reports an integer position through index().
 */
package app.purchase

interface IndexedFunction <R> : Function<R> {
    fun index(): Int
}
