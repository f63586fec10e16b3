package app.purchase

import java.io.Closeable
import java.util.zip.Deflater
import okio.Buffer
import okio.ByteString
import okio.ByteString.Companion.decodeHex
import okio.DeflaterSink
import okio.Sink

/**
 * The require in write expects this buffer to be empty on entry, so every call must drain it into
 * the source before returning.
 */
class CompressingSink(private val resetDeflater: Boolean) : Closeable {
    private val buffer = Buffer()
    /**
     * The second argument selects raw DEFLATE output with no zlib header or checksum.
     */
    private val deflater = Deflater(Deflater.DEFAULT_COMPRESSION, true)

    // Wrap the buffer with the deflater to get a sink that compresses to the buffer.
    private val deflaterSink = DeflaterSink(buffer as Sink, deflater)

    private fun bufferEndsWith(buffer: Buffer, suffix: ByteString): Boolean {
        return buffer.rangeEquals(buffer.size - suffix.size, suffix)
    }

    override fun close() {
        deflaterSink.close()
    }

    /** Compresses the contents of [source] with DEFLATE and writes the result back into it. */
    fun write(source: Buffer) {
        require(buffer.size == 0L)

        // If necessary, reset the compressor to its initial state to discard current history.
        if (resetDeflater) deflater.reset()
        deflaterSink.write(source, source.size)
        deflaterSink.flush()

        // When the output ends with the flush trailer, cut its last four bytes off;
        // otherwise append a single zero byte.
        if (bufferEndsWith(buffer, "000000ffff".decodeHex())) {
            val newSize = buffer.size - 4
            buffer.readAndWriteUnsafe().use { bufferCursor -> bufferCursor.resizeBuffer(newSize) }
        } else {
            buffer.writeByte(0)
        }

        // Returns the compressed bytes to the caller through the same buffer it passed in.
        source.write(buffer, buffer.size)
    }
}
