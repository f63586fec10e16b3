package app.purchase

import okio.Buffer as DataBuffer
import okio.Buffer as SinkBuffer

import java.io.Closeable
import java.io.Flushable

/**
 * Buffered byte output. flush and close both deliver pending bytes, and close also releases
 * resources.
 */
interface ByteSink : Closeable, Flushable {

    val buffer: SinkBuffer

    /**
     * Writes `byteCount` bytes from `source` to this sink.
     */
    fun writeRecord(source: DataBuffer, byteCount: Long)

    /**
     * Pushes all buffered bytes to their final destination.
     */
    override fun flush()

    /**
     * Pushes all buffered bytes to their final destination and releases the
     * resources held by this sink.
     */
    override fun close()
}
