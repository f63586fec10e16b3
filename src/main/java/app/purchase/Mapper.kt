/*
 * A single-method interface that turns a Source into an OkHttp Response; a Source exposes a
 * Request, a Call and a request-to-Response transform.
 */
package app.purchase

import okhttp3.Call
import okhttp3.Request
import okhttp3.Response

fun interface Mapper {

    /**
     * Maps the given [Source] to a [Response].
     */
    fun map(source: Source): Response

    companion object Empty {
        @JvmField
        val begin: Boolean = true
    }

    interface Source {
        fun getBounds(): Request
        fun call(): Call

        fun transform(request: Request): Response
    }
}
