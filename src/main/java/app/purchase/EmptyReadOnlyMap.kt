/*
 * A singleton read-only map that is always empty. Lookups return null or false, and every view is
 * an empty collection. Because its value type is Nothing, it can be used as an empty map of any
 * value type.
 */
package app.purchase

import java.io.Serializable

private object EmptyReadOnlyMap : Map<Any?, Nothing>, Serializable {
    override fun get(key: Any?): Nothing? {
        return null
    }

    override fun containsKey(key: Any?): Boolean {
        return false
    }

    override fun containsValue(value: Nothing): Boolean {
        return false
    }

    override fun isEmpty(): Boolean {
        return true
    }

    override val size: Int
        get() = 0
    override val entries: Set<Map.Entry<Any?, Nothing>>
        get() = emptySet()
    override val keys: Set<Any?>
        get() = emptySet()
    override val values: Collection<Nothing>
        get() = emptyList()

    /**
     * Equal to any empty map. Its hash is 0, the same as any other empty map's under the Map
     * contract.
     */
    override fun equals(other: kotlin.Any?): Boolean = other is Map<*, *> && other.isEmpty()
    override fun hashCode(): Int = 0
    override fun toString(): String = "{}"

}
