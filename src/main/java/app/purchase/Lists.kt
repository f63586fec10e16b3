/*
 * Small helpers for lists and arrays, built on java.util.
 */
package app.purchase

import java.util.Arrays
import java.util.Collections

object Lists {
    fun <T> shuffledCopy(elements: Iterable<T>
    ): List<T> {
        val list = elements.toMutableList()
        // Only the new copy is shuffled; the input is only read.
        Collections.shuffle(list)
        return list
    }

    fun <T> wrapAsList(element: T): List<T> {
        return Collections.singletonList(
            element
        )
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> copyToObjectArray(source: Array<out T>, noCopyIfPossible: Boolean): Array<Any?> {
        // Returns source itself only when the caller allows it and its runtime class is exactly
        // Object[]. For example, a String[] is always copied into a new Object[] of the same size.
        return if (noCopyIfPossible && source::class.java === Array<Any>::class.java) source as Array<Any?> else Arrays.copyOf(
            source,
            source.size,
            Array<Any?>::class.java
        )
    }
}
