package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A backend answer: the request's type, a status (200 when it went well) and its data.
 */
@Serializable
sealed class WebSocketResponse {
    abstract val status: Int
}

/** Answer to get_post: the post, or null when there is none with that id. */
@Serializable
@SerialName("get_post")
data class GetPostByIdResponse(
    override val status: Int,
    val data: Post?
) : WebSocketResponse()

/** Answer to vote: the vote counts of the post's options, by option id. */
@Serializable
@SerialName("vote")
data class VoteResponse(
    override val status: Int,
    val postId: Int,
    val data: Map<Int, Int>?
) : WebSocketResponse()
