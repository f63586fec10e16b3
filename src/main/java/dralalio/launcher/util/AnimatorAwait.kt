package dralalio.launcher.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.ViewPropertyAnimator
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/** Starts the animator and suspends until it ends; cancelling the caller cancels it. */
suspend fun Animator.awaitAnimator() = suspendCancellableCoroutine<Unit> { cont ->
    addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            removeListener(this)
            if (cont.isActive) cont.resume(Unit)
        }
    })
    cont.invokeOnCancellation { cancel() }
    start()
}

/** Suspends until the view's animation ends; cancelling the caller cancels it. */
suspend fun ViewPropertyAnimator.awaitAnimator() = suspendCancellableCoroutine<Unit> { cont ->
    setListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            setListener(null)
            if (cont.isActive) cont.resume(Unit)
        }
    })
    cont.invokeOnCancellation { cancel() }
    start()
}
