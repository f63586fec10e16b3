/*
 * Describes a source that iterates items and derives a key for each item.
 */
package app.purchase

interface KeyedSource<T, K> {
    
    fun itemIterator(): Iterator<T>
    
    fun keyOf(item: T): K
}
