package app.purchase

import okhttp3.MediaType as ContentType
import okhttp3.internal.closeQuietly
import okhttp3.internal.readBomAsCharset
import okio.Buffer
import okio.BufferedSource as ByteSource

import java.io.Closeable
import java.nio.charset.Charset

abstract class ResponseBody : Closeable {
    abstract fun getContentType(): ContentType?
    abstract fun getSource(): ByteSource

    abstract val length: Long

    private val charset: Charset
        /**
         * Uses the content type's charset, or UTF-8 when there is no content type or it has no
         * charset.
         */
        private get() = getContentType()?.charset(Charsets.UTF_8) ?: Charsets.UTF_8

    val text: String
        get() {
            // use closes the source after reading, even when reading throws.
            getSource().use { source ->
                val charset = source.readBomAsCharset(this.charset)
                return source.readString(charset)
            }
        }

    override fun close() {
        getSource().closeQuietly()
    }

    private class StreamTextSource(
            private val source: ByteSource,
            private val contentType: ContentType?,
            override val length: Long
    ) : ResponseBody() {
        override fun getContentType(): ContentType? = contentType
        override fun getSource(): ByteSource = source
    }

    companion object {
        fun fromBytes(bytes: ByteArray, contentType: ContentType? = null): ResponseBody {
            // Length is the byte count: 5 bytes give length 5.
            return Buffer().apply { write(bytes) }
                    .let { fromSource(it, contentType, bytes.size.toLong()) }
        }

        fun fromSource(
                source: ByteSource,
                contentType: ContentType?,
                length: Long
        ): ResponseBody = StreamTextSource(source, contentType, length)
    }
}
