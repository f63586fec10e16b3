/*
 * Declares a byte-reading contract that is both an Okio Source and a NIO ReadableByteChannel. It
 * adds reads of primitives, strings, byte arrays and byte strings, plus searching, skipping,
 * peeking, buffer access and an InputStream view. The reads marked with EOFException declare that
 * failure for when the source runs out before the requested bytes are read.
 */
package app.purchase

import okio.Buffer
import okio.ByteString
import okio.Options
import okio.Source

import java.io.EOFException
import java.io.InputStream
import java.nio.channels.ReadableByteChannel
import java.nio.charset.Charset

interface ByteSource : Source, ReadableByteChannel {
  fun select(options: Options): Int

  @Throws(EOFException::class)
  fun skip(byteCount: Long)

  fun readByteArray(byteCount: Long): ByteArray

  fun readString(charset: Charset): String

  fun size(): Long

  @Throws(EOFException::class)
  fun readFully(sink: Buffer, byteCount: Long)

  fun readByte(): Byte

  @Throws(EOFException::class)
  fun readByteString(byteCount: Long): ByteString

  fun exhausted(): Boolean

  fun indexOf(bytes: ByteString): Long

  fun buffer(): Buffer

  fun require(byteCount: Long)

  @Throws(EOFException::class)
  fun readUtf8(byteCount: Long): String

  fun readInt(): Int

  fun indexOfElement(targetBytes: ByteString): Long

  fun request(byteCount: Long): Boolean

  @Throws(EOFException::class)
  fun readLong(): Long

  fun inputStream(): InputStream

  @Throws(EOFException::class)
  fun readShort(): Short

  fun peek(): ByteSource

  @Throws(EOFException::class)
  fun readUtf8LineStrict(): String

  fun copyBuffer(): Buffer

  @Throws(EOFException::class)
  fun readFully(sink: ByteArray)
}
