/*
 * Receives a WebSocket session's start, text messages, failures and error lines, which subclasses
 * must handle; output lines and binary events are optional and ignored unless overridden.
 */
package app.purchase

import okhttp3.Response
import okhttp3.WebSocket
import okio.ByteString

abstract class ProcessCallback {
    abstract fun onStarted(webSocket: WebSocket, response: Response)
    abstract fun onMessage(webSocket: WebSocket, message: String)
    abstract fun onFailure(webSocket: WebSocket, throwable: Throwable, response: Response)
    abstract fun onErrorLine(webSocket: WebSocket, lineIndex: Int, line: String)

    open fun onOutputLine(webSocket: WebSocket, lineIndex: Int, line: String) {}
    open fun onEvent(webSocket: WebSocket, event: ByteString){}
}
