/*
 * Drives the stream over one WebSocket, opened lazily by refresh and reused until close or
 * failure. refresh sends the newest stored timestamp. The id list it gets back triggers one post
 * request per id, and pending counts down the replies, so showPosts runs after the last one, or at
 * once for an empty list. Messages are decoded on the socket's thread and handled in the
 * activity's lifecycleScope, with database work moved to IO. A vote reply replaces that post's
 * counts in state and rebinds its row.
 */
package dralalio.launcher.stream

import android.util.SparseIntArray
import androidx.lifecycle.lifecycleScope
import dralalio.launcher.backend.NetworkClient
import dralalio.launcher.backend.model.common.GetAllPostIdsRequest
import dralalio.launcher.backend.model.common.GetAllPostIdsResponse
import dralalio.launcher.backend.model.common.GetPostByIdRequest
import dralalio.launcher.backend.model.common.GetPostByIdResponse
import dralalio.launcher.backend.model.common.Post
import dralalio.launcher.backend.model.common.VoteOption
import dralalio.launcher.backend.model.common.VoteRequest
import dralalio.launcher.backend.model.common.VoteResponse
import dralalio.launcher.backend.model.common.WebSocketRequest
import dralalio.launcher.backend.model.common.WebSocketResponse
import dralalio.launcher.backend.model.common.backendJson
import dralalio.launcher.backend.model.common.encode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Talks to the backend's WebSocket for the stream activity: refresh asks for the ids of the posts
 * since the last sync and then for each post, which go to the post store; votes come back with the
 * poll's counts.
 */
class StreamController(
    private val activity: NiagaraStreamActivity,
    private val networkClient: NetworkClient,
    postStore: StreamDao
) : WebSocketListener() {

    /**
     * state holds the post store and the counts the adapter reads; model hands this controller to
     * the poll views.
     */
    val state = StreamState(postStore)
    val model = StreamModel(this)

    private var socket: WebSocket? = null
    // Posts asked for in this refresh and not yet answered
    private var pending = 0

    fun refresh() {
        // An open socket is reused; otherwise a new one is opened and kept.
        val ws = socket ?: networkClient.openStream(this).also { socket = it }
        activity.lifecycleScope.launch {
            val lastSync = withContext(Dispatchers.IO) {
                // lastSync is the newest stored timestamp, or 0 when the store is empty; for posts
                // at 1000 and 2500 it is 2500.
                state.postStore.getPosts().maxOfOrNull { it.timestamp } ?: 0L
            }
            send(ws, GetAllPostIdsRequest(lastSync))
        }
    }

    fun vote(postId: Int, optionId: Int) {
        // With no open socket, the vote is not sent.
        socket?.let { send(it, VoteRequest(postId, optionId)) }
    }

    fun deliverResults(postId: Int) {
        // The row is rebound only once counts for the post exist.
        if (state.counts[postId] != null) {
            activity.adapter.notifyPostChanged(postId)
        }
    }

    fun close() {
        // 1000 is the WebSocket normal-closure code. Clearing the field makes the next refresh
        // open a new socket.
        socket?.close(1000, null)
        socket = null
    }

    private fun send(ws: WebSocket, request: WebSocketRequest) {
        ws.send(request.encode(backendJson))
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        // This runs on the socket's thread, so decoding happens there and only the handling moves
        // to the lifecycle scope.
        val response = backendJson.decodeFromString(WebSocketResponse.serializer(), text)
        activity.lifecycleScope.launch { handle(webSocket, response) }
    }

    private suspend fun handle(webSocket: WebSocket, response: WebSocketResponse) {
        // Any non-200 status shows an error and skips the payload.
        if (response.status != 200) {
            activity.showError()
            return
        }
        when (response) {
            is GetAllPostIdsResponse -> {
                val ids = response.data.orEmpty()
                // For example, 3 ids set pending to 3, and the third post reply calls showPosts.
                pending = ids.size
                ids.forEach { send(webSocket, GetPostByIdRequest(it)) }
                if (ids.isEmpty()) showPosts()
            }
            is GetPostByIdResponse -> {
                response.data?.let { post ->
                    withContext(Dispatchers.IO) { storePost(model, post) }
                }
                // A reply with null data still counts down, so showPosts is still reached.
                if (--pending <= 0) showPosts()
            }
            is VoteResponse -> {
                val counts = SparseIntArray()
                // The counts are keyed by option id.
                response.data?.forEach { (optionId, count) -> counts.put(optionId, count) }
                state.counts[response.postId] = counts
                activity.adapter.notifyPostChanged(response.postId)
            }
        }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        // Dropping the socket makes the next refresh open a new one.
        socket = null
        activity.lifecycleScope.launch { activity.showError() }
    }

    /** Reads the stored posts with their poll options and hands them to the list. */
    private suspend fun showPosts() {
        // Each row becomes a Post again: flags == 1 gives its boolean field, no options become
        // null (which the adapter treats as no poll), and option data that is not a JSON object
        // becomes null.
        val posts = withContext(Dispatchers.IO) {
            state.postStore.getPosts().map { entity ->
                val options = state.postStore.getVoteOptions(entity.id).map {
                    VoteOption(it.id, it.data?.let { data -> backendJson.parseToJsonElement(data) as? JsonObject })
                }
                Post(entity.id, entity.title, entity.type, entity.timestamp, entity.imgUrl, entity.content,
                    entity.flags == 1, options.ifEmpty { null })
            }
        }
        activity.showPosts(posts)
    }
}
