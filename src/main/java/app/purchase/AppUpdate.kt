package app.purchase

/**
 * A change to a stored app, known by its icon request, which carries the app's item id.
 */
class AppUpdate(val request: IconRequest) {
    fun getAppId(): Int = request.id
}
