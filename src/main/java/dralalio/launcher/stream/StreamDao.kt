package dralalio.launcher.stream

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * The stream's posts and poll options as the backend last sent them (the post store).
 */
@Dao
interface StreamDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addPost(post: PostEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun setVoteOptions(options: List<VoteOptionEntity>)

    /** Newest first. */
    @Query("SELECT * FROM stream_posts ORDER BY timestamp DESC")
    fun getPosts(): List<PostEntity>

    @Query("SELECT * FROM stream_vote_options WHERE postId = :postId ORDER BY id")
    fun getVoteOptions(postId: Int): List<VoteOptionEntity>
}
