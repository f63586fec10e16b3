/*
 * Room row for a stream post in table stream_posts, built either by Room from its columns or from
 * a backend Post.
 */
package dralalio.launcher.stream

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import dralalio.launcher.backend.model.common.Post

@Entity(tableName = "stream_posts")
data class PostEntity constructor(
	@PrimaryKey val id: Int,
	val title: String?,
	val type: String?,
	val timestamp: Long,
	val imgUrl: String?,
	val content: String?,

	var flags: Int)
{
	/**
	 * Room ignores this constructor; it maps the flagged boolean to flags as 1 or 0.
	 */
	@Ignore constructor(post: Post): this(
		post.id,
		post.title,
		post.type,
		post.timestamp,
		post.imgUrl,
		post.content,
		if (post.flagged) 1 else 0
	)
}
