/*
 * A swipeable media-player tile view holder inflated from home_tile_media. It holds artwork, a
 * subtitle text view, play and pause icons, and skip buttons whose clicks are routed to the
 * listener. A main-looper handler can repost a runnable aligned to whole seconds. Artwork can be
 * set directly or cross-faded, and artwork loading jobs are handed to replaceJob.
 */
package app.purchase

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import kotlinx.coroutines.Job

class SuggestionTile(
    appComponent: AppComponent,
    listener: TileInteractionListener,
    group: ViewGroup
) : TileAdapter.SwipeTileViewHolder(
    appComponent,
    listener,
    LayoutInflater.from(group.context)
        .inflate(R.layout.home_tile_media, group, false),
    true,
    false
) {
    private val context: Context = itemView.context
    val contentTextView = itemView.findViewById<TextView>(R.id.content_text_view)
    val playIcon = IconDrawable(context.getDrawable(R.drawable.ic_play_circled_48dp))
            .apply {
                setContext(this@SuggestionTile.context)
            }
    val pauseIcon = IconDrawable(context.getDrawable(R.drawable.ic_pause_circled_48dp))
            .apply {
                setContext(this@SuggestionTile.context)
            }
    val playButton = itemView.findViewById<ImageView>(R.id.action_play)
    private val prevButton = itemView.findViewById<ImageView>(R.id.action_skip_prev)
    private val nextButton = itemView.findViewById<ImageView>(R.id.action_skip_next)

    private fun prepareTick() {}

    private val tickRunnable: Runnable = Runnable { scheduleTick() }

    // Posts the next tick at the start of the next full second.
    private fun scheduleTick() {
        val now = SystemClock.uptimeMillis()
        val delay = 1000L
        // Rounds up to the next multiple of 1000 ms. At uptime 12,345 next is 12,345 + (1000 −
        // 345) = 13,000, and at exactly 13,000 it gives 14,000, never the same instant.
        val next = now + (delay - now % delay)
        prepareTick()
        // tickRunnable calls scheduleTick again, so once started this reposts itself every second
        // on the main thread.
        handler.postAtTime(tickRunnable, next)
    }

    init {
        prevButton.setImageDrawable(
            IconDrawable(context.getDrawable(R.drawable.ic_skip_next_24dp))
                .apply {
                    setContext(this@SuggestionTile.context)
                    // The skip-next icon rotated by half a turn serves as skip previous.
                    rotation = 180f
                })
        nextButton.setImageDrawable(
            IconDrawable(context.getDrawable(R.drawable.ic_skip_next_24dp))
                .apply {
                    setContext(this@SuggestionTile.context)
                })

        listener.attachClickListener(this, playButton)
        listener.attachClickListener(this, prevButton)
        listener.attachClickListener(this, nextButton)
    }

    /**
     * Declared after init, which does not use it; only scheduleTick reads it.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun isPlayable(): Boolean {
        return true
    }

    val subtitleView: TextView
        get() = contentTextView

    fun setArtwork(drawable: Drawable?) {
        setIconDrawable(drawable)
    }

    /** Cross-fades to the new artwork. */
    fun animateArtwork(drawable: Drawable?) {
        // Cancelling any running fade and resetting alpha to 0 makes each call restart a full 150
        // ms fade from transparent.
        iconView.animate().cancel()
        iconView.alpha = 0f
        setIconDrawable(drawable)
        iconView.animate().alpha(1f).setDuration(150).start()
    }

    fun setArtworkJob(job: Job) = replaceJob(job)

    override fun toString(): String {
        return "AALuxRyLevE4U1sIb5RB{" + super.toString() + "}"
    }

}

/** The media player tile (view type 6). */
typealias MediaTile = SuggestionTile
