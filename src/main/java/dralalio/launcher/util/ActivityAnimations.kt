package dralalio.launcher.util

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.TimeInterpolator
import android.app.ActivityOptions
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewPropertyAnimator
import android.view.animation.Interpolator
import android.view.animation.PathInterpolator

/**
 * Options for activities started from a view, and the app's shared easing.
 */
object ActivityAnimations {

    /** The activity grows out of the view; null without a view. */
    fun makeBundle(view: View?): Bundle? = view?.let {
        ActivityOptions.makeScaleUpAnimation(it, 0, 0, it.width, it.height).toBundle()
    }

    /** A plain fade, for starts that have no view. */
    fun makeDefaultBundle(context: Context): Bundle? =
        ActivityOptions.makeCustomAnimation(context, android.R.anim.fade_in, android.R.anim.fade_out).toBundle()

    fun easeOutInterpolator(): TimeInterpolator = EaseInterpolators.showInterpolator

    fun easeInInterpolator(): TimeInterpolator = EaseInterpolators.hideInterpolator

    /** Fades the view in after a short pause. */
    fun delayedFadeAnimator(view: View): Animator =
        ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f).apply {
            startDelay = 150L
            duration = 250L
            interpolator = easeOutInterpolator()
        }

    fun fadeOutAnimator(view: View): ViewPropertyAnimator = EaseInterpolators.fadeOut(view)

    object EaseInterpolators {
        val showInterpolator: Interpolator = PathInterpolator(0f, 0f, 0.2f, 1f)
        val hideInterpolator: Interpolator = PathInterpolator(0.4f, 0f, 1f, 1f)

        fun getInterpolator(): Interpolator = PathInterpolator(0.4f, 0f, 0.2f, 1f)

        fun fadeIn(view: View): ViewPropertyAnimator =
            view.animate().alpha(1f).setDuration(200L).setInterpolator(showInterpolator)

        fun fadeOut(view: View): ViewPropertyAnimator =
            view.animate().alpha(0f).setDuration(200L).setInterpolator(hideInterpolator)
    }
}
