package app.purchase

import kotlin.collections.IntIterator as PrimitiveIntIterator

import java.util.NoSuchElementException

class StepIntIterator(first: Int, last: Int, private val step: Int) : PrimitiveIntIterator() {
    private val last: Int
    private var hasMore: Boolean
    private var next: Int

    init {
        this.last = last
        // The range is empty when step points away from last, e.g. first 5, last 1, step 1.
        hasMore = if (step > 0) first <= last else first >= last
        next = if (hasMore) first else last
    }

    override fun hasNext(): Boolean {
        return hasMore
    }

    override fun nextInt(): Int {
        val value = next
        // last is returned once and then clears hasMore. A later call throws.
        if (value == last) {
            if (!hasMore) throw NoSuchElementException()
            hasMore = false
        } else {
            next += step
        }
        return value
    }
}
