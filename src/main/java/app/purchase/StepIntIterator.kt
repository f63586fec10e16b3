/*
 * Iterates integers from first towards last in steps of step, trimming last to the final value
 * actually reached, e.g. step -3 from 10 to 2 yields 10, 7, 4.
 */
package app.purchase

import java.util.NoSuchElementException

class StepIntIterator(first: Int, last: Int, private val step: Int) : IntIterator() {
    private val last: Int
    private var hasMore: Boolean
    private var next: Int

    init {
        // last is moved back to the last value the steps reach, e.g. 9 for step 4 from 1 to 10.
        this.last = when {
            step > 0 -> last - (last.mod(step) - first.mod(step)).mod(step)
            step < 0 -> last + (first.mod(-step) - last.mod(-step)).mod(-step)
            else -> last
        }
        hasMore = if (step > 0) first <= last else first >= last
        next = if (hasMore) first else last
    }

    override fun hasNext(): Boolean {
        return hasMore
    }

    override fun nextInt(): Int {
        val value = next
        // On reaching last the flag is cleared and next is not advanced, so it never steps past
        // last and cannot overflow Int.
        if (value == last) {
            if (!hasMore) throw NoSuchElementException()
            hasMore = false
        } else {
            next += step
        }
        return value
    }
}
