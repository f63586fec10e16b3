/*
 * Static helpers that build read-only maps from pairs or from other maps, keeping insertion order
 * through LinkedHashMap. Empty results become the shared empty map and single entries become a
 * one-entry copy. Larger results are returned as the LinkedHashMap itself. In the pair-based
 * builders a repeated key overwrites the earlier value, because they all go through putAll.
 */
package app.purchase

open class Maps {
  companion object {
    /**
     * Builds a read-only map from [pairs]; empty and single-entry inputs use the shared
     * empty map and a singleton map.
     */
    @JvmStatic
    fun <K, V> toMap(pairs: Iterable<Pair<K, V>>): Map<K, V> {
      if (pairs is Collection) {
        return when (pairs.size) {
          0 -> emptyMap()
          // A List is indexed directly, while other collections take their only element from an
          // iterator.
          1 -> kotlin.collections.mapOf(if (pairs is List) pairs[0] else pairs.iterator().next())
          else -> toMapTo(pairs, LinkedHashMap<K, V>(pairs.size))
        }
      }
      // A plain Iterable has no size up front, so it fills a default-capacity map that is
      // compacted afterwards. For example, two pairs sharing one key end as a single-entry map.
      return optimizeReadOnlyMap(toMapTo(pairs, LinkedHashMap<K, V>()))
    }

    @JvmStatic
    fun <K, V> putAll(destination: MutableMap<in K, in V>, pairs: Array<out Pair<K, V>>) {
      for ((key, value) in pairs) {
        destination.put(key, value)
      }
    }

    @JvmStatic
    fun <K, V, M : MutableMap<in K, in V>> toMapTo(pairs: Iterable<Pair<K, V>>, destination: M): M {
      putAll(destination, pairs)
      return destination
    }

    @JvmStatic
    fun <K, V, M : MutableMap<in K, in V>> toMapTo(pairs: Array<out Pair<K, V>>, destination: M): M {
      putAll(destination, pairs)
      return destination
    }

    @JvmStatic
    fun <K, V> getValue(map: Map<K, V>, key: K): V {
      // Throws NoSuchElementException when the key is absent and the map has no default.
      return map.getValue(key)
    }

    @JvmStatic
    fun <K, V> mapOf(vararg pairs: Pair<K, V>): Map<K, V> =
        if (pairs.size > 0) toMapTo(pairs, LinkedHashMap<K, V>(pairs.size)) else emptyMap()

    /** Replaces empty and single-entry maps with their compact read-only forms. */
    @JvmStatic
    fun <K, V> optimizeReadOnlyMap(map: Map<K, V>): Map<K, V> {
      return when (map.size) {
        0 -> emptyMap()
        1 -> map.toMap()
        else -> map
      }
    }

    @JvmStatic
    fun <K, V> toMap(map: Map<out K, V>): Map<K, V> {
      // With two or more entries, the result is a mutable LinkedHashMap copy typed as Map.
      return when (map.size) {
        0 -> emptyMap()
        1 -> map.toMap()
        else -> toMutableMap(map)
      }
    }

    @JvmStatic
    fun <K, V> toMutableMap(map: Map<out K, V>): MutableMap<K, V> =
        LinkedHashMap<K, V>(map)

    /** Returns the shared empty read-only map. */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun <K, V> emptyMap(): Map<K, V> = kotlin.collections.emptyMap<K, V>()

    @JvmStatic
    fun <K, V> putAll(destination: MutableMap<in K, in V>, pairs: Iterable<Pair<K, V>>) {
      for ((key, value) in pairs) {
        destination.put(key, value)
      }
    }
  }
}
