/*
 * Request sent over the WebSocket for post ids, serialized under the serial name "get_post_ids"
 * and carrying a Long lastSync.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("get_post_ids")
data class GetAllPostIdsRequest(val lastSync: Long) : WebSocketRequest()
