package app.purchase

import java.io.IOException

/**
 * Each call should receive exactly one of these callbacks: a failure with the IOException, or a
 * response.
 */
interface HttpCallback {
    fun onFailure(call: HttpCall, e: IOException)

    fun onResponse(call: HttpCall, response: HttpResponse)
}
