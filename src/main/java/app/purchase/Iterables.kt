package app.purchase

open class Iterables {
  companion object {
    /**
     * Returns [first] as a collection for a set operation with [other]; it is copied into a hash set
     * unless it already is a set, [other] has fewer than two elements, or it is a small collection.
     */
    @JvmStatic
    fun <T> asCollectionForSetOperation(first: Iterable<T>, other: Iterable<T>): Collection<T> {
      // A plain Iterable is always copied into a hash set, while a Set is used as is.
      val collection: Collection<T> = when (first) {
        is Set -> first
        is Collection -> {
          // When other has fewer than two elements, first is probed at most once, so building a
          // hash set would not pay off.
          if (other is Collection && other.size < 2) {
            first
          } else {
            if (isLargeArrayList(first)) CollectionUtils.toHashSet(first) else first
          }
        }
        else -> CollectionUtils.toHashSet(first)
      }
      return collection
    }

    @JvmStatic
    fun <T> collectionSizeOrDefault(iterable: Iterable<T>, default: Int): Int =
        if (iterable is Collection<*>) iterable.size else default

    @JvmStatic
    private fun <T> isLargeArrayList(collection: Collection<T>): Boolean =
        collection.size > 2 && collection is ArrayList<*>
  }
}
