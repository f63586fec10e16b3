package app.purchase

import java.io.OutputStream

private class OutputStreamSink(
        private val out: OutputStream,
        private val timeout: Timeout
) : Sink {

    override fun write(source: Buffer, byteCount: Long) {
        // byteCount must not exceed the buffered size, so the loop never finds a null head.
        checkOffsetAndCount(source.size, 0, byteCount)
        var remaining = byteCount
        while (remaining > 0) {
            // The deadline is checked before every segment write, not once per call.
            timeout.throwIfReached()
            val head = source.head!!
            // Copies at most one segment per pass; for example 10 bytes remaining with 4 readable
            // in the head writes 4, then continues with the next segment.
            val toCopy = minOf(remaining, (head.limit - head.pos).toLong()).toInt()
            out.write(head.data, head.pos, toCopy)

            head.pos += toCopy
            remaining -= toCopy.toLong()
            source.size -= toCopy.toLong()

            // A fully drained segment is unlinked and returned to the pool so the buffer never
            // holds an empty head.
            if (head.pos == head.limit) {
                source.head = head.pop()
                SegmentPool.recycle(head)
            }
        }
    }

    override fun flush() = out.flush()

    override fun close() = out.close()

    override fun timeout(): Timeout = timeout

    override fun toString() = "sink($out)"
}
