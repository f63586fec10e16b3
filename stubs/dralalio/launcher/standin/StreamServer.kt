// Stand-in for the launcher's community stream backend (not available): a local WebSocket server
// (okhttp's MockWebServer takes the upgrade, on localhost only) that keeps posts and votes in
// memory and answers get_post_ids, get_post and vote from that state; it also serves the posts
// images that it is given, over HTTP. Tests seed its posts and images.
package dralalio.launcher.standin

import dralalio.launcher.backend.model.common.GetAllPostIdsRequest
import dralalio.launcher.backend.model.common.GetAllPostIdsResponse
import dralalio.launcher.backend.model.common.GetPostByIdRequest
import dralalio.launcher.backend.model.common.GetPostByIdResponse
import dralalio.launcher.backend.model.common.Post
import dralalio.launcher.backend.model.common.VoteRequest
import dralalio.launcher.backend.model.common.VoteResponse
import dralalio.launcher.backend.model.common.WebSocketRequest
import dralalio.launcher.backend.model.common.WebSocketResponse
import dralalio.launcher.backend.model.common.backendJson
import java.net.InetAddress
import kotlinx.serialization.PolymorphicSerializer
import okhttp3.WebSocket
import okio.Buffer
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class StreamServer : Dispatcher() {

    private val server = MockWebServer()
    private val posts = LinkedHashMap<Int, Post>()
    private val votes = HashMap<Int, MutableMap<Int, Int>>()
    private val images = HashMap<String, ByteArray>()

    /** Starts on a free port of localhost; returns the URL for the STREAM_URL setting. */
    fun start(): String {
        server.dispatcher = this
        server.start(InetAddress.getByName("localhost"), 0)
        return server.url("/api/stream").toString()
    }

    fun stop() = server.shutdown()

    @Synchronized
    fun addPost(post: Post) {
        posts[post.id] = post
    }

    /** Serves [bytes] at /images/[name] once started; returns the URL for a post's imgUrl. */
    @Synchronized
    fun addImage(name: String, bytes: ByteArray): String {
        images[name] = bytes
        return server.url("/images/$name").toString()
    }

    @Synchronized
    fun votesFor(postId: Int): Map<Int, Int> = votes[postId].orEmpty().toMap()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath.orEmpty()
        if (!path.startsWith("/images/")) return MockResponse().withWebSocketUpgrade(Session())
        val image = synchronized(this) { images[path.removePrefix("/images/")] } ?: return MockResponse().setResponseCode(404)
        return MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(image))
    }

    private inner class Session : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val request = backendJson.decodeFromString(PolymorphicSerializer(WebSocketRequest::class), text)
            webSocket.send(backendJson.encodeToString(WebSocketResponse.serializer(), answer(request)))
        }
    }

    @Synchronized
    private fun answer(request: WebSocketRequest): WebSocketResponse = when (request) {
        is GetAllPostIdsRequest ->
            GetAllPostIdsResponse(200, posts.values.filter { it.timestamp > request.lastSync }.map { it.id })
        is GetPostByIdRequest -> posts[request.id].let { GetPostByIdResponse(if (it != null) 200 else 404, it) }
        is VoteRequest -> {
            val post = posts[request.postId]
            if (post?.options?.any { it.optionId == request.optionId } != true) {
                VoteResponse(404, request.postId, null)
            } else {
                val counts = votes.getOrPut(post.id) { post.options.associate { it.optionId to 0 }.toMutableMap() }
                counts[request.optionId] = counts.getValue(request.optionId) + 1
                VoteResponse(200, post.id, counts.toMap())
            }
        }
    }
}
