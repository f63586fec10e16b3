/*
 * Extension helpers for Android views: window-inset handling that keeps a view's starting padding
 * and margins, spring animations cached per view and property, and suspend functions that wait for
 * layout, animation end or a hidden bottom sheet. Most suspend helpers follow one pattern: return
 * at once if the awaited state already holds, otherwise register a one-shot listener that removes
 * itself and resumes the coroutine. getOrCreateSpring relies on propertyToResId to pick the tag
 * slot, so each supported property gets at most one cached spring per view.
 */
package app.purchase

import android.animation.Animator
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.widget.EditText
import dralalio.launcher.R
import android.animation.AnimatorListenerAdapter
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import dralalio.launcher.util.ActivityAnimations
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

// region Insets

private fun View.getPaddingRect(): Rect = Rect(paddingLeft, paddingTop, paddingRight, paddingBottom)
/**
 * Views whose layout params carry no margins report an empty Rect, so callers always get a
 * non-null margin value.
 */
private fun View.getMarginRect(): Rect = when (val lp = layoutParams) {
    is ViewGroup.MarginLayoutParams -> Rect(lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin)
    else -> Rect()
}

fun View.applyInsetsWithPadding(
    action: (
        v: View,
        insets: WindowInsets,
        originalPadding: Rect,
        originalMargin: Rect
    ) -> Unit
) {
    // Padding and margins are captured once, before any insets arrive, so the action can compute
    // from the original values on every pass; for example, an original top padding of 16 plus a
    // status bar inset of 24 can be applied as 40 each time instead of growing on repeated passes.
    val originalPadding = getPaddingRect()
    val originalMargin = getMarginRect()
    setOnApplyWindowInsetsListener { v, insets ->
        action(v, insets, originalPadding, originalMargin)
        // The insets are handed back unchanged rather than replaced with consumed insets.
        insets
    }
    // Insets are only dispatched to attached views, so the request is deferred until attachment
    // when needed.
    requestInsetsWhenAttached()
}

fun View.requestInsetsWhenAttached() {
    if (isAttachedToWindow) {
        requestApplyInsets()
    } else {
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // Removed first so the request fires only on the first attach, not on every later
                // reattach.
                v.removeOnAttachStateChangeListener(this)
                v.requestApplyInsets()
            }

            override fun onViewDetachedFromWindow(v: View) = Unit
        })
    }
}

// endregion

// region Animations

fun View.fadeIn() = animate()
    .alpha(1f)
    .setDuration(300)
    .setInterpolator(ActivityAnimations.EaseInterpolators.getInterpolator())

/**
 * Uses the on-screen position of the top-left corner plus the current size; a view at (100, 200)
 * of size 50 by 30 yields Rect(100, 200, 150, 230).
 */
fun View.getScreenBounds(): Rect {
    val loc = IntArray(2)
    getLocationOnScreen(loc)
    return Rect(loc[0], loc[1], loc[0] + width, loc[1] + height)
}

/**
 * Maps each DynamicAnimation property to a view tag id; any property outside these fourteen
 * throws, so getOrCreateSpring accepts only these properties.
 */
private fun propertyToResId(property: DynamicAnimation.ViewProperty) = when (property) {
    DynamicAnimation.TRANSLATION_X -> R.id.translation_x
    DynamicAnimation.TRANSLATION_Y -> R.id.translation_y
    DynamicAnimation.TRANSLATION_Z -> R.id.translation_z
    DynamicAnimation.SCALE_X -> R.id.scale_x
    DynamicAnimation.SCALE_Y -> R.id.scale_y
    DynamicAnimation.ROTATION -> R.id.rotation
    DynamicAnimation.ROTATION_X -> R.id.rotation_x
    DynamicAnimation.ROTATION_Y -> R.id.rotation_y
    DynamicAnimation.X -> R.id.x
    DynamicAnimation.Y -> R.id.y
    DynamicAnimation.Z -> R.id.z
    DynamicAnimation.ALPHA -> R.id.alpha
    DynamicAnimation.SCROLL_X -> R.id.scroll_x
    DynamicAnimation.SCROLL_Y -> R.id.scroll_y
    else -> throw IllegalAccessException("Unknown ViewProperty: $property")
}

// The spring for each property is cached in the view's tags, keyed by the property's id.
fun View.getOrCreateSpring(
    property: DynamicAnimation.ViewProperty,
    stiffness: Float = 200f,
    damping: Float = 0.75f,
    startValue: Float? = null
): SpringAnimation {
    val resId = propertyToResId(property)

    // On a cache hit the stiffness, damping and startValue arguments are ignored and the existing
    // spring is returned as it was first configured.
    return (getTag(resId) as? SpringAnimation) ?: SpringAnimation(this, property).apply {
        val config = SpringForce().setDampingRatio(damping).setStiffness(stiffness)
        startValue?.let { setStartValue(it) }
        setSpring(config)
        // Stored under the property's id so later calls for the same view and property share this
        // animation.
        setTag(resId, this)
    }
}

suspend fun ViewPropertyAnimator.awaitAnimationEnd() = suspendCancellableCoroutine<Unit> { cont ->
    withEndAction { cont.resume(Unit) }
}

suspend fun View.awaitIsLaidOut() {
    if (isLaidOut) return // already laid out, just return
    suspendCancellableCoroutine<Unit> { cont ->
        val layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                cont.resume(Unit)
            }
        }
        // If the coroutine is cancelled before a layout pass, the listener is removed so it never
        // tries to resume the cancelled continuation.
        cont.invokeOnCancellation { viewTreeObserver.removeOnGlobalLayoutListener(layoutListener) }
        viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }
}

suspend fun SpringAnimation.awaitSettle() {
    if (!isRunning) return // not in animation, return
    suspendCancellableCoroutine<Unit> { cont ->
        val endListener = object : DynamicAnimation.OnAnimationEndListener {
            override fun onAnimationEnd(
                animation: DynamicAnimation<*>?,
                canceled: Boolean,
                value: Float,
                velocity: Float
            ) {
                // The listener removes itself so the spring's listener list does not grow with
                // each await.
                removeEndListener(this)
                cont.resume(Unit)
            }
        }
        addEndListener(endListener)
        cont.invokeOnCancellation { removeEndListener(endListener) }
    }
}

suspend fun SpringAnimation.awaitEnd() {
    if (!isRunning) return // not in animation, return
    suspendCoroutine<Unit> { cont ->
        addEndListener(object : DynamicAnimation.OnAnimationEndListener {
            override fun onAnimationEnd(
                animation: DynamicAnimation<*>?,
                canceled: Boolean,
                value: Float,
                velocity: Float
            ) {
                removeEndListener(this)
                cont.resume(Unit)
            }
        })
    }
}

/**
 * Adds or removes children at the end until exactly count remain; with 5 children, count 3 removes
 * the two at indices 3 and 4, while count 7 calls childFactory twice and appends the results.
 */
fun ViewGroup.setChildCount(count: Int, childFactory: () -> View) {
    val diff = count - childCount
    if (diff == 0) return

    when {
        diff > 0 -> ((0 until diff).forEach { _ ->
            addView(childFactory())
        })

        diff < 0 -> removeViews(count, -diff)
    }
}

/**
 * Wraps listener in an adapter, registers it on the view and returns the adapter so the caller can
 * remove it later; both onAnimationEnd overloads forward to listener, passing the adapter itself.
 */
fun LottieAnimationView.addAnimatorListener(listener: (Animator.AnimatorListener) -> Unit): Animator.AnimatorListener = with(object : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) = listener(this)
    override fun onAnimationEnd(animation: Animator, isReverse: Boolean) = listener(this)
}) {
    addAnimatorListener(this)
    this
}

suspend fun LottieAnimationView.awaitAnimationEnd() {
    if (!isAnimating) return
    suspendCancellableCoroutine<Unit> { cont ->
        val lottieListener = addAnimatorListener {
            // The argument is the adapter registered on the view, so removing it here keeps the
            // wait one-shot.
            removeAnimatorListener(it)
            cont.resume(Unit)
        }
        addAnimatorListener(lottieListener)
        cont.invokeOnCancellation { removeAnimatorListener(lottieListener) }
    }
}

/**
 * Replaces the spring force with a fresh one; the default damping ratio of 1 gives a critically
 * damped spring that settles without overshoot.
 */
fun SpringAnimation.applyDampedSpring(
    stiffness: Float = 200f,
    damping: Float = 1f
) = apply {
    setSpringForce(
        SpringForce().setStiffness(stiffness)
            .setDampingRatio(damping)
    )
}
fun SpringAnimation.setSpringForce(config: SpringForce) = apply { spring = config }
/**
 * The listener returns true only when the editor action id matches, so other actions fall through
 * to default handling, and action runs only on a match.
 */
inline fun EditText.setOnEditorDoneAction(actionId: Int, crossinline action: () -> Unit) = setOnEditorActionListener { _, i, _ -> (i == actionId).also { if (it) action() } }

/**
 * Runs action once the sheet is hidden, hiding it if needed; if it is already hidden, action runs
 * at once and no callback is registered.
 */
fun BottomSheetBehavior<*>.whenHidden(action: () -> Unit) {
    if (state == BottomSheetBehavior.STATE_HIDDEN) {
        action()
        return
    }
    addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(sheet: View, newState: Int) {
            when(newState) {
                BottomSheetBehavior.STATE_HIDDEN -> {
                    // Removed first, so a later hide does not run the action again.
                    removeBottomSheetCallback(this)
                    action()
                    return
                }
            }
        }

        override fun onSlide(sheet: View, slideOffset: Float) {}
    })
    // Set after the callback is registered so the callback observes the transition to hidden.
    state = BottomSheetBehavior.STATE_HIDDEN
}

// endregion
