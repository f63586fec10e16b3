package util

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * Calls [block] with each window insets dispatch, together with the view's own padding and margin
 * as they were when the listener was set.
 */
fun View.setInsetsListener(block: (View, WindowInsets, Rect, Rect) -> Unit) {
	val padding = Rect(paddingLeft, paddingTop, paddingRight, paddingBottom)
	val margin = (layoutParams as? ViewGroup.MarginLayoutParams)
		?.let { Rect(it.leftMargin, it.topMargin, it.rightMargin, it.bottomMargin) } ?: Rect()
	setOnApplyWindowInsetsListener { v, insets ->
		block(v, insets, padding, margin)
		insets
	}
	if (isAttachedToWindow) requestApplyInsets()
	else addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
		override fun onViewAttachedToWindow(v: View) {
			v.removeOnAttachStateChangeListener(this)
			v.requestApplyInsets()
		}

		override fun onViewDetachedFromWindow(v: View) {}
	})
}

/** The same listener under the name the onboarding overlay uses. */
fun View.installInsets(block: (View, WindowInsets, Rect, Rect) -> Unit) = setInsetsListener(block)

/**
 * Hides the sheet and calls [callback] once it is hidden.
 */
fun BottomSheetBehavior<*>.setOnHiddenCallback(callback: () -> Unit) {
	var done = false
	val once = { if (!done) { done = true; callback() } }
	addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
		override fun onStateChanged(bottomSheet: View, newState: Int) {
			if (newState == BottomSheetBehavior.STATE_HIDDEN) {
				removeBottomSheetCallback(this)
				once()
			}
		}

		override fun onSlide(bottomSheet: View, slideOffset: Float) {}
	})
	isHideable = true
	state = BottomSheetBehavior.STATE_HIDDEN
	// A sheet that is not laid out changes state without reporting it
	if (state == BottomSheetBehavior.STATE_HIDDEN) once()
}
