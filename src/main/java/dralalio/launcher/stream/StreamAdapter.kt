/*
 * Binds posts to stream_post_item rows. submit replaces the whole list, while notifyPostChanged
 * rebinds one post by id when its vote counts arrive. Each bind resets the image and the vote
 * container before filling them, because holders are reused. Images download on IO in the owner's
 * lifecycleScope, and the view is shown only when decoding gives a bitmap. Poll results come from
 * the controller state's counts for the post, which stay null until the backend has answered.
 */
package dralalio.launcher.stream

import android.graphics.BitmapFactory
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.backend.model.common.Post
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

/**
 * The stream's posts: title, content, image, time and the poll with its results.
 */
internal class StreamAdapter(private val model: StreamModel, private val owner: LifecycleOwner) : RecyclerView.Adapter<StreamAdapter.PostHolder>() {

    private var posts: List<Post> = emptyList()

    /**
     * The list is swapped as a whole, so every row is rebound.
     */
    fun submit(newPosts: List<Post>) {
        posts = newPosts
        notifyDataSetChanged()
    }

    /**
     * An unknown id gives index -1, and nothing is rebound.
     */
    fun notifyPostChanged(postId: Int) {
        val index = posts.indexOfFirst { it.id == postId }
        if (index >= 0) notifyItemChanged(index)
    }

    override fun getItemCount() = posts.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        PostHolder(LayoutInflater.from(parent.context).inflate(R.layout.stream_post_item, parent, false))

    override fun onBindViewHolder(holder: PostHolder, position: Int) {
        val post = posts[position]
        holder.title.text = post.title
        holder.content.text = post.content
        holder.time.text = DateUtils.getRelativeTimeSpanString(post.timestamp)
        // The image is hidden first, so a reused row does not show the previous post's image while
        // the new one loads.
        holder.image.visibility = View.GONE
        post.imgUrl?.let { url -> loadImage(holder, url) }
        holder.voteItems.removeAllViews()
        // Null or empty options hide the poll and reset its results view.
        if (post.options.isNullOrEmpty()) {
            holder.voteItems.visibility = View.GONE
            holder.results.reset()
        } else {
            holder.voteItems.visibility = View.VISIBLE
            holder.results.showResults(VoteResults(model.controller.state.counts[post.id], post), model)
        }
    }

    private fun loadImage(holder: PostHolder, url: String) {
        // The activity's lifecycle: a row is bound before it is attached to the list.
        owner.lifecycleScope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                // A bad URL, a network error or an exception while decoding all become null
                // through runCatching. decodeStream also returns null for data it cannot decode,
                // and the image then stays hidden.
                runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it) } }.getOrNull()
            }
            if (bitmap != null) {
                holder.image.setImageBitmap(bitmap)
                holder.image.visibility = View.VISIBLE
            }
        }
    }

    class PostHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.stream_title)
        val content: TextView = view.findViewById(R.id.stream_content)
        val time: TextView = view.findViewById(R.id.stream_time)
        val image: ImageView = view.findViewById(R.id.stream_image)
        val voteItems: LinearLayout = view.findViewById(R.id.stream_vote_items)
        internal val results: VoteResultsView = view.findViewById(R.id.stream_vote_results)
    }
}
