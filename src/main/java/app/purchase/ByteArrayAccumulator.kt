package app.purchase

internal class ByteArrayAccumulator(private var buffer: ByteArray) : PrimitiveArrayBuffer<ByteArray>() {
    private var count: Int
    override fun size(): Int {
        return count
    }

    override fun ensureCapacity(capacity: Int) {
        if (buffer.size < capacity) buffer =
            buffer.copyOf(MathUtils.atLeast(capacity, buffer.size * 2))
    }

    override fun toByteArray(): ByteArray {
        // Returns a copy trimmed to count, so spare capacity is not exposed.
        return buffer.copyOf(size())
    }

    fun append(element: Byte) {
        ensureCapacity()
        buffer[size()] = element
        count = size() + 1
    }

    init {
        // The initial array counts as content, and capacity then grows to hold at least 10.
        count = buffer.size
        ensureCapacity(10)
    }
}
