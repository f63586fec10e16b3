package dralalio.launcher.util

/**
 * A list that keeps each value once: adding a value that is already in it returns false.
 */
class ChangeList<T>(capacity: Int = 10) : ArrayList<T>(capacity) {
    override fun add(element: T): Boolean = if (contains(element)) false else super.add(element)
}
