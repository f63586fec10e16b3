package dralalio.launcher.stream

import android.util.SparseIntArray
import dralalio.launcher.backend.model.common.Post

/**
 * What a post's poll view talks to: it sends votes and hands over the counts the backend answered.
 */
class StreamModel(val controller: StreamController) {

    fun vote(postId: Int, optionId: Int) = controller.vote(postId, optionId)

    /** Shows the post's vote counts again once they are known. */
    fun deliver(postId: Int) = controller.deliverResults(postId)
}

/**
 * The stream's state: the post store and the vote counts per post (by option id).
 */
class StreamState(val postStore: StreamDao) {
    val counts = HashMap<Int, SparseIntArray>()
}

/**
 * A post and its vote counts; counts is null until the backend has sent them.
 */
class VoteResults(val counts: SparseIntArray?, val post: Post)
