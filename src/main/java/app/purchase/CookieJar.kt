package app.purchase

/**
 * Provides policy and persistence for HTTP cookies.
 */
open interface CookieJar {
  /**
   * Saves [cookies] from an HTTP response to this store according to this jar's
   * policy.
   */
  fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>)

  /**
   * Loads cookies from the jar for an HTTP request to [url].
   */
  fun loadForRequest(url: HttpUrl): List<Cookie>

  companion object {
    // One shared instance; @JvmField exposes it to Java as a static field.
    @JvmField
    val NO_COOKIES: CookieJar = NoCookies()
  }
}
