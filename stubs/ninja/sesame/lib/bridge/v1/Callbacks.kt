// Stand-in for the Sesame bridge library (ninja.sesame.lib.bridge.v1): the callbacks and the
// search result of the bridge.
package ninja.sesame.lib.bridge.v1

interface SesameInitOnComplete {
    fun onConnect()
    fun onDisconnect()
}

interface IntegrationOnComplete {
    fun onComplete(success: Boolean)
}

interface SuggestOnComplete {
    fun onComplete(results: SearchResults)
}

class SearchResults(@JvmField val query: String, @JvmField val shortcuts: List<SesameShortcut>)
