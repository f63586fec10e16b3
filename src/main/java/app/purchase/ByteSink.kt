package app.purchase

import okio.Buffer

import java.io.Closeable
import java.io.Flushable

/**
 * Buffered byte output. flush and close both deliver pending bytes, and close also releases
 * resources.
 */
interface ByteSink : Closeable, Flushable {

    val buffer: Buffer

    /**
     * Writes `byteCount` bytes from `source` to this sink.
     */
    fun writeRecord(source: Buffer, byteCount: Long)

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
