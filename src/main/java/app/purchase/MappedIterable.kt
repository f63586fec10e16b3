/*
 * Lazily applies mapper to each element of source; every iterator() call starts a fresh pass over
 * source.
 */
package app.purchase

class MappedIterable<T, R>(private val source: Sequence<T>, private val mapper: (T) -> R) :
    Sequence<R> {

    override fun iterator(): Iterator<R> = object : Iterator<R> {
        val sourceIterator: Iterator<T> = source.iterator()

        override fun hasNext() = sourceIterator.hasNext()

        override fun next() = mapper(sourceIterator.next())
    }
}
