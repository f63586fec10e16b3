/*
 * Declares a byte sink that is both an okio Sink and an NIO WritableByteChannel. Its write methods
 * return the sink so calls can be chained, and its emit calls push buffered bytes onward.
 */
package app.purchase

import okio.Buffer
import okio.ByteString
import okio.Sink
import okio.Source

import java.nio.channels.WritableByteChannel

interface BufferSink : Sink, WritableByteChannel {
    fun getBuffer(): Buffer

    fun emit(): BufferSink

    fun emitCompleteSegments(): BufferSink

    override fun flush()

    fun writeAllFrom(source: Source): Long

    fun write(source: ByteArray): BufferSink

    fun writeInt(value: Int): BufferSink

    fun writeLong(value: Long): BufferSink

    fun writeByteString(byteString: ByteString): BufferSink

    fun writeUtf8Range(string: String, beginIndex: Int, endIndex: Int): BufferSink

    fun writeUtf8(string: String): BufferSink

    fun writeBytesRange(source: ByteArray, offset: Int, byteCount: Int): BufferSink

    /**
     * Takes an Int rather than a Byte, so callers can pass values without converting them.
     */
    fun writeByte(value: Int): BufferSink

    fun writeShort(value: Int): BufferSink

    fun writeDecimalLong(value: Long): BufferSink

}
