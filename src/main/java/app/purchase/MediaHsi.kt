/*
 * Shows one media session as a home tile with title, subtitle, play/pause, skip buttons and
 * artwork, keeping it in step with the session controller and the linked notification. The
 * controller callback, the theme observer and updateNotification change state fields and then ask
 * the host adapter to rebind the tile, and bind draws the holder from those fields. Artwork comes
 * from session metadata first; only when that is absent does applyArtwork load the notification's
 * large icon off the main thread, falling back to a cached, tinted placeholder. The init block
 * registers the controller callback and a forever theme observer, so release must be called to
 * remove both.
 */
package app.purchase

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaDescription
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.PlaybackState
import android.view.View
import android.view.ViewConfiguration
import androidx.lifecycle.Observer
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.notification.MediaSessionTracker.SessionSelection
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import dralalio.launcher.notification.NotificationEntry
import dralalio.launcher.notification.hasLargeIcon
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.LightStatusBarHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MediaHsi constructor(
    app: AppComponent,
    selection: SessionSelection) : Tile(app, 6), HomeHsi, Observer<ThemeState> {

    private val position = selection.getPosition()
    private val controller = selection.getController()
    private val transportControls = controller.transportControls
    /**
     * Replaced by updateNotification; the artwork coroutine copies it into a local before
     * switching threads, so a later replacement does not change the entry being loaded.
     */
    private var notificationState = selection.getNotification()

    private var metadataDescription = controller.metadata?.description
    private var artwork = buildIconDrawable(metadataDescription)
    /**
     * True while the notification's large icon still has to be loaded; it is set in init and
     * updateNotification and cleared only when a load finishes.
     */
    private var artworkPending = false

    /**
     * Kept so updateNotification can cancel a load that belongs to an outdated notification.
     */
    private var artworkJob: Job? = null

    // Large icon loaded from the notification
    private var notificationArtwork: Drawable? = null

    // Cached themed fallback icon
    private var placeholderArtwork: Drawable? = null

    /**
     * Both are negative multiples of the system minimum fling velocity: with a minimum of 50 px/s
     * they are -250 and -2.5. skipTrack picks the sign by direction, and the play button always
     * starts with the small one.
     */
    private val swipeVelocity = ViewConfiguration.get(app.getContext()).scaledMinimumFlingVelocity * -5f
    private val smallSwipeVelocity = ViewConfiguration.get(app.getContext()).scaledMinimumFlingVelocity * -0.05f

    /**
     * Bouncy spring that settles at scale 1, used for both axes of the play button.
     */
    private val playSpring = SpringForce(1f).apply {
        setDampingRatio(0.6f)
        setStiffness(400f)
    }

    /**
     * Settles the tile's horizontal translation back at 0 after a skip kick.
     */
    private val skipSpring = SpringForce(0f).apply {
        setDampingRatio(0.75f)
        setStiffness(200f)
    }

    private val controllerCallback: MediaController.Callback = object : MediaController.Callback() {

        // Rebuilding artwork here means a new bitmap replaces the old one, and a null bitmap lets
        // notification artwork or the placeholder show on the next bind.
        override fun onMetadataChanged(metadata: MediaMetadata?) {
            metadataDescription = controller.metadata?.description
            artwork = buildIconDrawable(metadataDescription)
            refreshArtwork(false)
        }

        // Null states are ignored; changes passed on here rebind with animation.
        override fun onPlaybackStateChanged(state: PlaybackState?) {
            state?.let { updatePlaybackState(it, true) }
        }
    }

    /**
     * Null until the session reports a playback state, so such a session shows the play icon and a
     * tap plays; the null check in updatePlaying covers a state that was never set.
     */
    private var playing: Boolean? = null

    override fun type() = TileType.MUSIC_PLAYER

    override fun position() = 0

    /**
     * The current state is applied without requesting a rebind, and later changes arrive through
     * the callback.
     */
    init {
        controller.playbackState?.let {
            updatePlaybackState(it, false)
        }

        controller.registerCallback(controllerCallback)

        app.getThemeManager().getTheme().observeForever(this)

        // Only matters when metadata gave no artwork, because applyArtwork checks artwork first.
        artworkPending = notificationState.hasLargeIcon()
    }

    /**
     * Dropping the cached placeholder makes the next bind tint a new one with the new theme's icon
     * colour.
     */
    override fun onChanged(theme: ThemeState) {
        placeholderArtwork = null
        refreshArtwork(false)
    }

    private fun refreshArtwork(animate: Boolean) {
        getHost().getAdapter().notifyTileChanged(this, animate)
    }

    /**
     * Uses metadata artwork first, then the notification icon or placeholder when no load is
     * pending, and otherwise starts a coroutine that loads the icon and animates it in.
     */
    private fun applyArtwork(holder: MediaTile) {
        artwork?.let {
            holder.setArtwork(it)
            return
        }

        if (!artworkPending) {
            holder.setArtwork(notificationArtwork ?: getPlaceholderArtwork())
            return
        }

        val job = getScope().launch {
            // Read the notification before switching threads
            val notification = notificationState
            val artworkDrawable: Drawable? = withContext(Dispatchers.Default) {
                notification.getLargeIconDrawable()
            }

            if (!isActive) {
                // Cancelled while loading, so discard the result
                return@launch
            }

            notificationArtwork = artworkDrawable
            artworkPending = false
            artworkJob = null

            // Artwork is checked again because metadata may have brought a bitmap while the icon
            // was loading.
            holder.animateArtwork(artwork ?: notificationArtwork ?: getPlaceholderArtwork())
        }
        artworkJob = job
        holder.setArtworkJob(job)
    }

    /**
     * Built once and reused until a theme change clears it; with no theme value yet the icon stays
     * untinted.
     */
    private fun getPlaceholderArtwork(): Drawable {
        return placeholderArtwork ?: run {
            val placeholderDrawable = getContext().getDrawable(R.drawable.ic_music_note_24dp)
            val theme = getScope().getThemeManager().getTheme().getValue()
            IconDrawable(
                    placeholderDrawable
            ).apply {
                    theme?.let { setTint(it.getIconColor()) }
                placeholderArtwork = this
            }
        }
    }

    override fun onClick(holder: TileAdapter.TileViewHolder, view: View) {
        when (view.id) {
            R.id.action_play -> {
                // A null playing state counts as not playing, so the tap sends play.
                if (playing == true) {
                    transportControls.pause()
                } else {
                    transportControls.play()
                }

                // Starting from the current scale with a small negative velocity gives a short
                // shrink before the spring returns to 1.
                SpringAnimation(view, DynamicAnimation.SCALE_X).apply {
                    setSpring(playSpring)
                    setStartVelocity(smallSwipeVelocity)
                    animateToFinalPosition(1f)
                }

                SpringAnimation(view, DynamicAnimation.SCALE_Y).apply {
                    setSpring(playSpring)
                    setStartVelocity(smallSwipeVelocity)
                    animateToFinalPosition(1f)
                }
            }

            R.id.action_skip_next -> skipTrack(true, holder.itemView)

            R.id.action_skip_prev -> skipTrack(false, holder.itemView)

            else -> launchApp(view)
        }
    }

    override fun getSpanCount(): Int {
        // Non-dismissible notifications give a span count of 0.
        return if (notificationState.isDismissible()) 3 else 0
    }

    private fun skipTrack(next: Boolean, view: View) {
        // In right-to-left layouts xor swaps the buttons: next=true with RTL gives false, so
        // skipToPrevious is sent.
        val skipForward = next xor LightStatusBarHelper.isRtl()

        if (skipForward) {
            transportControls.skipToNext()
        } else {
            transportControls.skipToPrevious()
        }

        SpringAnimation(view, DynamicAnimation.TRANSLATION_X).apply {
            setSpring(skipSpring)
            // Forward and backward skips kick the tile in opposite directions before the spring
            // pulls it back to 0.
            setStartVelocity(if (skipForward) -swipeVelocity else swipeVelocity)
            animateToFinalPosition(0f)
        }
    }

    override fun onScrolled(dx: Int, dy: Int) {
        // When dismiss returns true, the base scroll handling is skipped.
        if (!notificationState.dismiss(getScope(), false)) {
            super.onScrolled(dx, dy)
        }
    }

    fun updateNotification(notification: NotificationEntry) {
        notificationState = notification

        if (artwork != null) {
            // Ignore notification artwork if the media session provides artwork
            return
        }

        // The isActive check in the coroutine then drops any icon from the cancelled load.
        artworkJob?.cancel()

        artworkPending = notification.hasLargeIcon()

        // A pending icon needs a rebind to start its load; without one, a rebind is needed only to
        // clear a stale notification icon.
        if (artworkPending) {
            refreshArtwork(false)
        } else {
            if (notificationArtwork != null) {
                notificationArtwork = null
                refreshArtwork(false)
            }
        }
    }

    private fun launchApp(view: View) {
        // Tries the notification's content intent, then the session's activity, then the package's
        // launcher activity, stopping at the first that starts.
        if (notificationState.launchContentIntent(getScope(), view)) {
            return
        }

        if (LauncherUtil.startPendingIntent(getContext(), controller.sessionActivity, null, view)) {
            return
        }

        val launchIntent = Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(controller.packageName)
        LauncherUtil.startActivity(getContext(), launchIntent, view)
    }

    override fun bind(holder: TileAdapter.TileViewHolder) {
        // Any holder that is not a MediaTile is rejected with an exception.
        val mediaHolder = (holder as? MediaTile) ?: throw IllegalArgumentException("Failed requirement.")

        mediaHolder.getTitleView().text = metadataDescription?.title
        mediaHolder.getSubtitleView().text = metadataDescription?.subtitle

        // Pause shows only while known to be playing; null and false show play.
        val playPauseIcon: Drawable = if (playing == true)
            mediaHolder.getPauseIcon()
        else
            mediaHolder.getPlayIcon()
        mediaHolder.getPlayButton().setImageDrawable(playPauseIcon)

        applyArtwork(mediaHolder)
    }

    /**
     * Undoes the two registrations made in init.
     */
    fun release() {
        controller.unregisterCallback(controllerCallback)
        getScope().getThemeManager().getTheme().removeObserver(this)
    }

    fun getPackageName() = controller.packageName

    fun getPosition() = position

    private fun updatePlaybackState(state: PlaybackState, notifyChange: Boolean) {
        // Skipping buffering keeps the button on its last state instead of flipping to play during
        // a buffer.
        if (state.state == PlaybackState.STATE_BUFFERING) {
            // Ignore buffering state
            return
        }

        updatePlaying(
                playing = state.state == PlaybackState.STATE_PLAYING,
                notifyChange = notifyChange
        )
    }

    private fun updatePlaying(playing: Boolean, notifyChange: Boolean) {
        // A rebind happens only on a real change, so repeated states with the same value cause no
        // refresh.
        if (this.playing == null || this.playing != playing) {
            this.playing = playing

            if (notifyChange) {
                refreshArtwork(true)
            }
        }
    }

    /**
     * Returns null when the description or its icon bitmap is missing, which sends applyArtwork to
     * the notification icon or placeholder.
     */
    private fun buildIconDrawable(mediaDescription: MediaDescription?): BitmapDrawable? {
        return mediaDescription
                ?.iconBitmap
                ?.let {
                    BitmapDrawable(getContext().getResources(), it)
                }
    }

    override fun toString() = "AALuxRyTfOAmfV0HaoVaam6CzuU"

    companion object
}
