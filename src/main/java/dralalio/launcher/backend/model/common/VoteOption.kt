/*
 * Pairs a numeric option id with optional free-form JSON data, which may be null.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class VoteOption(
    val optionId: Int,
    val optionData: JsonObject?
)
