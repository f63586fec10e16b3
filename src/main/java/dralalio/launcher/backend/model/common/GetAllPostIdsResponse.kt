/*
 * Reply to "get_post_ids", with a status and a nullable list of Int ids; it shares the request's
 * serial name but extends WebSocketResponse.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("get_post_ids")
data class GetAllPostIdsResponse(
    override val status: Int,
    val data: List<Int>?
) : WebSocketResponse()
