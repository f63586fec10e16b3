/*
 * A WebSocket request to vote for one option on a post; when encoded polymorphically, its JSON
 * carries the type "vote".
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("vote")
data class VoteRequest(
    val postId: Int,
    val optionId: Int
) : WebSocketRequest()
