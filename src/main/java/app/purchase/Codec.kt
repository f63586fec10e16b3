package app.purchase

import okhttp3.Request as HttpRequest
import okhttp3.Response as HttpResponse
import okio.Sink
import okio.Source

import okhttp3.internal.connection.RealConnection

public interface Codec {
  public val connection: RealConnection?

  public fun execute()

  public fun write(request: HttpRequest)

  /**
   * The readAhead overloads differ only in parameter types and in what they return.
   */
  public fun readAhead(request: HttpRequest, size: Long): Sink?

  public fun readAhead(response: HttpResponse): Source?

  public fun readAhead(readAhead: Boolean): HttpResponse.Builder?

  public fun reportedContentLength(response: HttpResponse): Long

  public fun read()

  public fun cancel()

  public companion object
}
