package app.purchase

import okhttp3.Request as HttpRequest
import okhttp3.Response as HttpResponse
import okhttp3.internal.cache.CacheRequest as EntryStream
import okhttp3.internal.cache.CacheStrategy as ArchiveRecord

import java.io.Closeable
import java.io.Flushable

/** Writer whose entry operations are disabled and always fail. */
class ArchiveWriter : Closeable, Flushable {
    /**
     * Each entry operation throws NullPointerException unconditionally.
     */
    fun wrapStream(response: HttpResponse) : EntryStream {
        throw NullPointerException()
    }

    fun openEntry(request: HttpRequest) : HttpResponse {
        throw NullPointerException()
    }

    fun appendEntry(request: HttpRequest) {
        throw NullPointerException()
    }

    fun writeRecord(record: ArchiveRecord) {
        throw NullPointerException()
    }

    /**
     * close and flush do nothing, so using the writer as a resource does not throw on release.
     */
    override fun close(){}

    override fun flush(){}

    fun reset(){
        throw NullPointerException()
    }
}
