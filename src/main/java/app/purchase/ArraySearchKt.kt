package app.purchase

fun TaskIndex.indexOf(key: Int): Int {
    // Searches for key + 1 and turns a miss into its insertion point. For example, tasks [2, 5]
    // and key 3 search for 4, which misses at -2 and gives 1.
    val index = binarySearch(tasks, key + 1, 0, ids.size)
    return if (index < 0) index.inv() else index
}

fun binarySearch(array: IntArray, key: Int, fromIndex: Int, toIndex: Int): Int {
    var low = fromIndex
    var high = toIndex - 1

    while (low <= high) {
        // The infix ushr binds looser than +, so this is (low + high) ushr 1. The unsigned shift
        // keeps mid non-negative even if the sum overflows.
        val mid = low + high ushr 1
        val midVal = array[mid]

        if (midVal < key) {
            low = mid + 1
        } else if (midVal > key) {
            high = mid - 1
        } else {
            return mid // key found
        }
    }
    // A miss is encoded as -(insertionPoint + 1), so it is always negative. inv() recovers the
    // insertion point.
    return -(low + 1)  // key not found.
}
