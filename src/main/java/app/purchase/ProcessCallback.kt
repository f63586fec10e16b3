package app.purchase

import okhttp3.Response as HttpResponse
import okhttp3.WebSocket as Connection
import okio.ByteString as Payload

abstract class ProcessCallback {
    /**
     * Subclasses must handle start, messages, failures and error lines.
     */
    abstract fun onStarted(process: Connection, response: HttpResponse)
    abstract fun onMessage(process: Connection, message: String)
    abstract fun onFailure(process: Connection, throwable: Throwable, response: HttpResponse)
    abstract fun onErrorLine(process: Connection, lineIndex: Int, line: String)

    /**
     * Output lines and events are optional, and the defaults ignore them.
     */
    open fun onOutputLine(process: Connection, lineIndex: Int, line: String) {}
    open fun onEvent(process: Connection, event: Payload){}
}
