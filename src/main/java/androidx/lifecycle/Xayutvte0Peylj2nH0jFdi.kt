package androidx.lifecycle

class Xayutvte0Peylj2nH0jFdi {
    /**
     * Both methods always throw NullPointerException and never return normally.
     */
    fun XUwDpA9uRUzwMo6krO3P() {
        throw NullPointerException()
    }

    fun j5nVGCDC8guQ() {
        throw NullPointerException()
    }
}
