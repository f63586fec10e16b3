/*
 * Passes leftover vertical nested scroll from this MotionLayout to an optional rubberBandLayout.
 * Uncapped overscroll goes to setOverscroll, and release(0f) follows when nested scrolling stops.
 */
package dralalio.launcher.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.motion.widget.MotionLayout

class MotionLayoutRubberBandChild @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : MotionLayout(context, attrs, defStyleAttr) {
	/**
	 * While null, nothing is forwarded; the owner must assign it.
	 */
	var rubberBandLayout: RubberBandLayout? = null
	
	override fun onNestedScroll(target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, type: Int, consumed: IntArray) {
		super.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, consumed)
		// Only vertical distance the normal handling left unconsumed is passed on; zero is
		// skipped.
		if (dyUnconsumed != 0) rubberBandLayout?.run{ setOverscroll(dyUnconsumed) }
	}
	
	override fun onStopNestedScroll(target: View, type: Int) {
		super.onStopNestedScroll(target, type)
		// Called on every stop, even if no overscroll was sent.
		rubberBandLayout?.release(0f)
	}
}
