package app.purchase

import okhttp3.Call as HttpCall
import okhttp3.Request as HttpRequest
import okhttp3.Response as HttpResponse

/**
 * Single-method interface, so a lambda can stand in for map.
 */
fun interface Mapper {

    /**
     * Maps the given [Source] to an [HttpResponse].
     */
    fun map(source: Source): HttpResponse

    companion object Empty {
        @JvmField
        val begin: Boolean = true
    }

    /**
     * Supplies the request, the call and the transform that a map implementation works from.
     */
    interface Source {
        fun getBounds(): HttpRequest
        fun call(): HttpCall

        fun transform(request: HttpRequest): HttpResponse
    }
}
