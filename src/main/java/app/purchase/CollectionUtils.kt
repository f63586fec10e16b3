/*
 * Provides static helpers that copy Kotlin's collection operations. When the input is a List or
 * Collection, they take a faster path. Several build on others: distinct and union use
 * toMutableSet, toHashSet uses toCollection, joinToString uses joinTo, and contains falls back to
 * indexOf. Set results are LinkedHashSets, so they keep the order in which elements were first
 * seen.
 */
package app.purchase

internal open class CollectionUtils : ClockSkin() {

  public companion object {
    @JvmStatic
    fun <T> single(iterable: Iterable<T>): T {
      // A List goes straight to the standard single; any other Iterable is walked by hand. No
      // element throws NoSuchElementException and a second element throws
      // IllegalArgumentException.
      if (iterable is List) return iterable.single()
      val iterator = iterable.iterator()
      if (!iterator.hasNext()) throw NoSuchElementException("Collection is empty.")
      val single = iterator.next()
      if (iterator.hasNext()) throw IllegalArgumentException("Collection has more than one element.")
      return single
    }

    @JvmStatic
    fun <T> first(list: List<T>): T {
      if (list.isEmpty()) throw NoSuchElementException("List is empty.")
      return list[0]
    }

    /**
     * Keeps the first occurrence of each element in order, so [b, a, b] gives [b, a].
     */
    @JvmStatic
    fun <T> distinct(iterable: Iterable<T>): List<T> =
        toMutableSet(iterable).toList()

    @JvmStatic
    fun <T> toMutableList(collection: Collection<T>): MutableList<T> =
        ArrayList(collection)

    @JvmStatic
    fun <T> take(iterable: Iterable<T>, n: Int): List<T> {
      require(n >= 0) { "Requested element count $n is less than zero." }
      if (n == 0) return emptyList()
      // Collections take shortcuts: for a 3-element set, n = 5 returns a copy of all 3, and n = 1
      // returns just its first element.
      if (iterable is Collection) {
        if (n >= iterable.size) return iterable.toList()
        if (n == 1) return listOf(iterable.first())
      }
      var count = 0
      val list = ArrayList<T>(n)
      for (item in iterable) {
        list.add(item)
        // Breaks as soon as n items are collected, so the source's iterator is never advanced past
        // the n-th element.
        if (++count == n) break
      }
      return list.toList()
    }

    @JvmStatic
    fun <T> firstOrNull(list: List<T>): T? =
        if (list.isEmpty()) null else list[0]

    @JvmStatic
    fun <T, C : MutableCollection<in T>> toCollection(iterable: Iterable<T>, destination: C): C {
      for (item in iterable) {
        destination.add(item)
      }
      return destination
    }

    @JvmStatic
    fun <T> single(list: List<T>): T =
        when (list.size) {
          0 -> throw NoSuchElementException("List is empty.")
          1 -> list[0]
          else -> throw IllegalArgumentException("List has more than one element.")
        }

    @JvmStatic
    fun <T> plus(collection: Collection<T>, elements: Iterable<T>): List<T> {
      // When elements is a Collection, its size is known, so the result is sized up front for both
      // inputs.
      if (elements is Collection) {
        val result = ArrayList<T>(collection.size + elements.size)
        result.addAll(collection)
        result.addAll(elements)
        return result
      }
      val result = ArrayList<T>(collection)
      result.addAll(elements)
      return result
    }

    @JvmStatic
    fun <T> toHashSet(iterable: Iterable<T>): HashSet<T> =
        toCollection(iterable, HashSet<T>(Iterables.collectionSizeOrDefault(iterable, 12)))

    @JvmStatic
    fun <T> minus(iterable: Iterable<T>, elements: Iterable<T>): List<T> {
      // If the set to remove is empty, the result is a plain copy. Otherwise duplicates in
      // iterable survive unless removed, so [1, 2, 2, 3] minus [2] gives [1, 3].
      val other = Iterables.asCollectionForSetOperation(elements, iterable)
      if (other.isEmpty()) return iterable.toList()
      val result = ArrayList<T>()
      for (item in iterable) {
        if (!other.contains(item)) result.add(item)
      }
      return result
    }

    @JvmStatic
    fun <T> lastOrNull(list: List<T>): T? =
        if (list.isEmpty()) null else list[list.size - 1]

    // Stops after `limit` elements (when non-negative) and then appends `truncated`.
    @JvmStatic
    fun <T, A : Appendable> joinTo(
      iterable: Iterable<T>,
      buffer: A,
      separator: CharSequence = ", ",
      prefix: CharSequence = "",
      postfix: CharSequence = "",
      limit: Int = -1,
      truncated: CharSequence = "...",
      transform: ((T) -> CharSequence)? = null,
    ): A {
      buffer.append(prefix)
      var count = 0
      for (element in iterable) {
        // The separator is appended before the limit check, so with limit = 2 the list [a, b, c]
        // gives "a, b, ..." and with limit = 0 the list [a] gives just "...".
        if (++count > 1) buffer.append(separator)
        if (limit >= 0 && count > limit) break
        // A transform wins if given, then the element itself if it is a CharSequence, and toString
        // otherwise.
        buffer.append(transform?.invoke(element) ?: element as? CharSequence ?: element.toString())
      }
      if (limit >= 0 && count > limit) buffer.append(truncated)
      buffer.append(postfix)
      return buffer
    }

    @JvmStatic
    fun <T> last(list: List<T>): T {
      if (list.isEmpty()) throw NoSuchElementException("List is empty.")
      return list[list.lastIndex]
    }

    @JvmStatic
    fun <T> dropLast(list: List<T>, n: Int): List<T> {
      require(n >= 0) { "Requested element count $n is less than zero." }
      // When n exceeds the size the count is clamped to zero, so a 3-element list with n = 5
      // yields an empty list.
      return list.take((list.size - n).coerceAtLeast(0))
    }

    @JvmStatic
    fun <T> union(iterable: Iterable<T>, other: Iterable<T>): Set<T> {
      // Elements of iterable come first in order, then any elements of other that were not already
      // present.
      val set = toMutableSet(iterable)
      set.addAll(other)
      return set
    }

    @JvmStatic
    fun <T : Comparable<T>> minOrNull(iterable: Iterable<T>): T? {
      val iterator = iterable.iterator()
      if (!iterator.hasNext()) return null
      var min = iterator.next()
      while (iterator.hasNext()) {
        val element = iterator.next()
        // Replaces only on strictly greater, so of several equal minima the earliest is returned.
        if (min > element) min = element
      }
      return min
    }

    @JvmStatic
    fun <T> asSequence(iterable: Iterable<T>): Sequence<T> =
        object : Sequence<T> {
          // Each iteration asks the iterable for a new iterator, so the sequence can be walked
          // again if the iterable allows it.
          override fun iterator(): Iterator<T> = iterable.iterator()
        }

    @JvmStatic
    fun <T> indexOf(iterable: Iterable<T>, element: T): Int {
      if (iterable is List) return iterable.indexOf(element)
      var index = 0
      for (item in iterable) {
        // The index turns negative only after wrapping past Int.MAX_VALUE. An exception is thrown
        // then rather than returning a wrong position.
        if (index < 0) {
          throw ArithmeticException("Index overflow has happened.")
        }
        if (element == item) return index
        index++
      }
      return -1
    }

    @JvmStatic
    fun <T> first(iterable: Iterable<T>): T {
      if (iterable is List) return iterable.first()
      val iterator = iterable.iterator()
      if (!iterator.hasNext()) throw NoSuchElementException("Collection is empty.")
      return iterator.next()
    }

    @JvmStatic
    fun toBooleanArray(collection: Collection<Boolean>): BooleanArray {
      val result = BooleanArray(collection.size)
      var index = 0
      for (element in collection) {
        result[index] = element
        index++
      }
      return result
    }

    @JvmStatic
    fun <T> contains(iterable: Iterable<T>, element: T): Boolean {
      if (iterable is Collection) return iterable.contains(element)
      return indexOf(iterable, element) >= 0
    }

    @JvmStatic
    fun <T> indexOf(list: List<T>, element: T): Int =
        list.indexOf(element)

    @JvmStatic
    fun <T> sortedWith(iterable: Iterable<T>, comparator: Comparator<in T>): List<T> {
      if (iterable is Collection) {
        // Empty and one-element inputs skip sorting. Larger ones are copied into an array, sorted
        // there, and returned as a fixed-size list view of that array.
        if (iterable.size <= 1) return iterable.toList()
        @Suppress("UNCHECKED_CAST")
        val array = iterable.toTypedArray<Any?>() as Array<T>
        array.sortWith(comparator)
        return array.asList()
      }
      val list = toMutableList(iterable)
      list.sortWith(comparator)
      return list
    }

    @JvmStatic
    fun <T> toList(iterable: Iterable<T>): List<T> {
      if (iterable is Collection) {
        // Sizes 0 and 1 give the standard read-only lists. Larger collections give a fresh mutable
        // copy typed as List.
        return when (iterable.size) {
          0 -> emptyList()
          1 -> listOf(if (iterable is List) iterable[0] else iterable.iterator().next())
          else -> iterable.toMutableList()
        }
      }
      return toMutableList(iterable).toList()
    }

    @JvmStatic
    fun <T> joinToString(
      iterable: Iterable<T>,
      separator: CharSequence = ", ",
      prefix: CharSequence = "",
      postfix: CharSequence = "",
      limit: Int = -1,
      truncated: CharSequence = "...",
      transform: ((T) -> CharSequence)? = null,
    ): String =
        joinTo(iterable, StringBuilder(), separator, prefix, postfix, limit, truncated, transform).toString()

    @JvmStatic
    fun <T> toMutableList(iterable: Iterable<T>): MutableList<T> {
      if (iterable is Collection) return iterable.toMutableList()
      return toCollection(iterable, ArrayList<T>())
    }

    @JvmStatic
    fun <T> plus(collection: Collection<T>, element: T): List<T> {
      val result = ArrayList<T>(collection.size + 1)
      result.addAll(collection)
      result.add(element)
      return result
    }

    @JvmStatic
    fun <T> toMutableSet(iterable: Iterable<T>): MutableSet<T> =
        if (iterable is Collection) LinkedHashSet(iterable) else toCollection(iterable, LinkedHashSet<T>())

    @JvmStatic
    fun <T> toSet(iterable: Iterable<T>): Set<T> {
      if (iterable is Collection) {
        return when (iterable.size) {
          0 -> emptySet()
          1 -> setOf(if (iterable is List) iterable[0] else iterable.iterator().next())
          else -> toCollection(iterable, LinkedHashSet<T>(iterable.size))
        }
      }
      // A non-Collection input is gathered into a LinkedHashSet first, then copied again by toSet.
      return toCollection(iterable, LinkedHashSet<T>()).toSet()
    }
  }
}
