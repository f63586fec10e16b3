/*
 * Request sent over the WebSocket for a single post, identified by its Int id and serialized under
 * the serial name "get_post".
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("get_post")
data class GetPostByIdRequest(val id: Int) : WebSocketRequest()
