package dralalio.launcher.backend

import android.content.SharedPreferences
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.ServerConnectionException
import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The launcher's backend: authenticated HTTP calls and the stream's WebSocket. The addresses come
 * from the settings BACKEND_URL and STREAM_URL.
 */
class NetworkClient(private val preferences: SharedPreferences) {

    private val client = OkHttpClient()

    val baseUrl: String
        get() = preferences.getString(KEY_BACKEND_URL, null) ?: DEFAULT_BACKEND_URL

    val streamUrl: String
        get() = preferences.getString(KEY_STREAM_URL, null) ?: "$baseUrl/api/stream"

    /**
     * The token the backend issued to this installation, asked for once and kept; null when the
     * backend can't issue one now. Blocks, so never on the main thread.
     */
    fun getAuthToken(): String? {
        preferences.getString(KEY_TOKEN, null)?.let { return it }
        val request = Request.Builder().url("$baseUrl/api/token").post(ByteArray(0).toRequestBody()).build()
        val token = try {
            execute(request) { json -> Json.parseToJsonElement(json).jsonObject["token"]?.jsonPrimitive?.content }
        } catch (e: ServerConnectionException) {
            null
        } ?: return null
        preferences.edit().putString(KEY_TOKEN, token).apply()
        return token
    }

    /**
     * Runs the request and hands the body to parse. Throws [ServerConnectionException]: a
     * connection error when the server can't be reached, else when it answers with an error.
     */
    fun <T> execute(request: Request, parse: (String) -> T?): T? {
        LauncherUtil.assertNotMainThread()
        try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw ServerConnectionException(false, "HTTP ${response.code}")
                }
                return parse(response.body?.string() ?: return null)
            }
        } catch (e: IOException) {
            if (e is ServerConnectionException) throw e
            throw ServerConnectionException(true, e.message, e)
        }
    }

    fun openStream(listener: WebSocketListener): WebSocket =
        client.newWebSocket(Request.Builder().url(streamUrl).build(), listener)

    companion object {
        const val KEY_BACKEND_URL = "dralalio.launcher.key.BACKEND_URL"
        const val KEY_STREAM_URL = "dralalio.launcher.key.STREAM_URL"
        private const val KEY_TOKEN = "dralalio.launcher.key.BACKEND_TOKEN"
        private const val DEFAULT_BACKEND_URL = "https://api-host.example"
    }
}
