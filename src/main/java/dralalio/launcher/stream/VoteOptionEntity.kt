/*
 * A Room row for one vote option of a post, keyed by option id and post id together.
 */
package dralalio.launcher.stream

import androidx.room.Entity

@Entity(tableName = "stream_vote_options", primaryKeys = ["id", "postId"])
data class VoteOptionEntity(
    val id: Int,
    val postId: Int,
    val data: String?
)
