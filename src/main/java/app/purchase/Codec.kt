/*
 * Declares an HTTP exchange codec over an OkHttp RealConnection: it writes requests, returns a
 * Sink, Source or Response.Builder from three readAhead overloads, reports a response's content
 * length, and cancels.
 */
package app.purchase

import okhttp3.Request
import okhttp3.Response
import okio.Sink
import okio.Source

import okhttp3.internal.connection.RealConnection

public interface Codec {
  public val connection: RealConnection?

  public fun execute()

  public fun write(request: Request)

  public fun readAhead(request: Request, size: Long): Sink?

  public fun readAhead(response: Response): Source?

  public fun readAhead(readAhead: Boolean): Response.Builder?

  public fun reportedContentLength(response: Response): Long

  public fun read()

  public fun cancel()

  public companion object
}
