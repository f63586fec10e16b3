package app.purchase

import okio.Buffer
import okio.ByteString
import okio.Sink
import okio.Source

import java.nio.channels.WritableByteChannel

/**
 * Buffered output that also works as a NIO channel; write methods return this sink for chaining.
 */
interface BufferSink : Sink, WritableByteChannel {
    fun getBuffer(): Buffer

    /**
     * emitCompleteSegments may keep a partial segment buffered, while emit hands over everything
     * buffered.
     */
    fun emit(): BufferSink

    fun emitCompleteSegments(): BufferSink

    override fun flush()

    fun writeAllFrom(p0: Source): Long

    fun write(p0: ByteArray): BufferSink

    fun writeInt(p0: Int): BufferSink

    fun writeLong(p0: Long): BufferSink

    fun writeByteString(p0: ByteString): BufferSink

    fun writeUtf8Range(p0: String, p1: Int, p2: Int): BufferSink

    fun writeUtf8(p0: String): BufferSink

    fun writeBytesRange(p0: ByteArray, p1: Int, p2: Int): BufferSink

    fun writeByte(p0: Int): BufferSink

    fun writeShort(p0: Int): BufferSink

    fun writeDecimalLong(p0: Long): BufferSink

}
