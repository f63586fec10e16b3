/*
 * Every entry method (wrapStream, openEntry, appendEntry, writeRecord and reset) throws
 * NullPointerException, while close and flush return without effect.
 */
package app.purchase

import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.cache.CacheRequest
import okhttp3.internal.cache.CacheStrategy

import java.io.Closeable
import java.io.Flushable

/** Writer whose entry operations are disabled and always fail. */
class ArchiveWriter : Closeable, Flushable {
    fun wrapStream(response: Response) : CacheRequest {
        throw NullPointerException()
    }

    fun openEntry(request: Request) : Response {
        throw NullPointerException()
    }

    fun appendEntry(request: Request) {
        throw NullPointerException()
    }

    fun writeRecord(record: CacheStrategy) {
        throw NullPointerException()
    }

    /**
     * Closing and flushing never throw, so the writer can still be released or flushed.
     */
    override fun close(){}

    override fun flush(){}

    fun reset(){
        throw NullPointerException()
    }
}
