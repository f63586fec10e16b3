/*
 * Wraps a buffered source with an optional media type and a declared length so that callers can
 * read it as text or close it. The text property first looks for a byte-order mark, then reads the
 * whole source in the charset it settles on, and closes the source afterwards. Bodies are built
 * through the companion, which either copies a byte array into a fresh buffer, using the array's
 * size as the length, or wraps a source it is given.
 */
package app.purchase

import okhttp3.MediaType
import okhttp3.internal.closeQuietly
import okhttp3.internal.readBomAsCharset
import okio.Buffer
import okio.BufferedSource

import java.io.Closeable
import java.nio.charset.Charset

abstract class ResponseBody : Closeable {
    abstract fun getContentType(): MediaType?
    abstract fun getSource(): BufferedSource

    abstract val length: Long

    private val charset: Charset
        /**
         * Falls back to UTF-8 when the content type is absent or carries no charset.
         */
        private get() = getContentType()?.charset(Charsets.UTF_8) ?: Charsets.UTF_8

    val text: String
        get() {
            getSource().use { source ->
                val charset = source.readBomAsCharset(this.charset)
                return source.readString(charset)
            }
        }

    override fun close() {
        getSource().closeQuietly()
    }

    private class StreamTextSource(
            private val source: BufferedSource,
            private val contentType: MediaType?,
            override val length: Long
    ) : ResponseBody() {
        override fun getContentType(): MediaType? = contentType
        override fun getSource(): BufferedSource = source
    }

    companion object {
        fun fromBytes(bytes: ByteArray, contentType: MediaType? = null): ResponseBody {
            return Buffer().apply { write(bytes) }
                    .let { fromSource(it, contentType, bytes.size.toLong()) }
        }

        fun fromSource(
                source: BufferedSource,
                contentType: MediaType?,
                length: Long
        ): ResponseBody = StreamTextSource(source, contentType, length)
    }
}
