/*
 * Caps the size this FrameLayout is measured with. Caps come from XML attributes, and onMeasure
 * swaps any incoming spec larger than a cap for an AT_MOST spec at that cap before measuring.
 */
package dralalio.launcher.ui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import app.purchase.CrashReporter
import app.purchase.MaxLayoutStyleable

class MaxLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
	/**
	 * Int.MAX_VALUE means no cap, because no spec size can exceed it.
	 */
	var maxWidth: Int = Int.MAX_VALUE
	var maxHeight: Int = Int.MAX_VALUE
	
	init {
		if (attrs != null) {
			val array = context.obtainStyledAttributes(attrs, MaxLayoutStyleable.maxLayoutAttrs, 0, 0)
			try {
				// Index 1 of the styled array is read as the width cap and index 0 as the height
				// cap; a missing attribute keeps the uncapped default.
				maxWidth = array.getDimensionPixelSize(1, maxWidth)
				maxHeight = array.getDimensionPixelSize(0, maxHeight)
			} finally {
				array.recycle()
			}
		}
	}
	
	@SuppressLint("DrawAllocation")
	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		try {
			// Example: an EXACTLY 1200 width with maxWidth 800 becomes AT_MOST 800, while a 600
			// width passes through unchanged, mode included.
			super.onMeasure(
				if (MeasureSpec.getSize(widthMeasureSpec) > maxWidth) MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST) else widthMeasureSpec,
				if (MeasureSpec.getSize(heightMeasureSpec) > maxHeight) MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST) else heightMeasureSpec
			)
		}
		catch (ex: Exception) {
			// On any exception the failure is reported, and the view is measured again with the
			// original, uncapped specs.
			CrashReporter.report(RuntimeException("MaxHeightException"))
			super.onMeasure(widthMeasureSpec, heightMeasureSpec) // fail safe
		}
	}
}
