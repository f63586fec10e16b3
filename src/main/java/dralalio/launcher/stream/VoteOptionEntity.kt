package dralalio.launcher.stream

/**
 * data may be null.
 */
data class VoteOptionEntity(
    val id: Int,
    val postId: Int,
    val data: String?
)
