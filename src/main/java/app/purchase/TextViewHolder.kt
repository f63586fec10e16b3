/*
 * Tile view holder that shows an icon and a title and tracks at most one pending coroutine Job
 * that loads the icon. Starting a new job cancels the old one. Setting an icon directly also
 * cancels any pending job, so that job is stopped.
 */
package app.purchase

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import kotlinx.coroutines.Job

open class TextViewHolder(appComponent: AppComponent,
                     listener: TileInteractionListener,
                     view: View,
                     enabled: Boolean = true,
                     scaleIcon: Boolean = true) : TileAdapter.TileViewHolder(appComponent, listener, view, enabled) {

    val iconView = view.findViewById<ImageView>(R.id.icon_image_view)
    val titleView = view.findViewById<TextView>(R.id.header_text_view)

    private var pendingJob: Job? = null

    init {
        if (scaleIcon) {
            appComponent.iconManager.setViewSizeScaled(iconView)
        }
    }

	override fun toString(): String {
        return "DBTzwh6UfvUofmINboZ7amyu(${titleView.text})"
    }

	fun setIconDrawable(iconDrawable: Drawable?): Boolean {
        pendingJob?.cancel()
        pendingJob = null
        iconView.setImageDrawable(iconDrawable)
        // Returns true only when a non-null drawable was set.
        return iconDrawable != null
    }

	fun setImage(drawable: Drawable?) = setIconDrawable(drawable)

	fun setLoadJob(job: Job) = replaceJob(job)

	fun onImageLoaded(drawable: Drawable?) = setIconDrawableImmediately(drawable)

	fun replaceJob(replacement: Job) {
        pendingJob?.cancel()
        pendingJob = replacement
    }

	/**
	 * Sets the icon without cancelling anything and only forgets the job. This is for the case
	 * where the pending job itself delivers the image, as onImageLoaded does.
	 */
	fun setIconDrawableImmediately(drawable: Drawable?) {
        iconView.setImageDrawable(drawable)
        pendingJob = null
    }

}
