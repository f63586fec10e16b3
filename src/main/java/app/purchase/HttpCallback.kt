/*
 * Callback for an OkHttp call, with one method for an I/O failure and one for a received response.
 */
package app.purchase

import okhttp3.Call as HttpCall
import okhttp3.Response as HttpResponse

import java.io.IOException

interface HttpCallback {
    fun onFailure(call: HttpCall, e: IOException)

    fun onResponse(call: HttpCall, response: HttpResponse)
}
