package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

/**
 * A stream post; options are the choices of its poll, null for a post without one.
 */
@Serializable
data class Post(
    val id: Int,
    val title: String? = null,
    val type: String? = null,
    val timestamp: Long = 0,
    val imgUrl: String? = null,
    val content: String? = null,
    val flagged: Boolean = false,
    val options: List<VoteOption>? = null
)
