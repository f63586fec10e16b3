package dralalio.launcher.util

import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation

/**
 * Runs springs as one animation: [onEnd] is called once all of them have ended, with true when
 * none was cancelled.
 */
object AnimationGroup {

    fun animateTogether(onEnd: (Boolean) -> Unit, vararg animations: SpringAnimation) {
        var running = animations.size
        var completed = true
        for (animation in animations) {
            // Springs are cached per view, so each listener removes itself when its run ends.
            animation.addEndListener(object : DynamicAnimation.OnAnimationEndListener {
                override fun onAnimationEnd(anim: DynamicAnimation<*>, canceled: Boolean, value: Float, velocity: Float) {
                    anim.removeEndListener(this)
                    completed = completed && !canceled
                    if (--running == 0) onEnd(completed)
                }
            })
            animation.start()
        }
    }
}
