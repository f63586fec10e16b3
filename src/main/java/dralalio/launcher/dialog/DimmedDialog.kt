/*
 * A presenter base that adds a dim view and then the dialog layout to the parent. It fades the dim
 * in on the first layout and dismisses on a dim click or a completed elastic drag. onStart removes
 * both views and the drag listener from host.dialogRoot.
 */
package dralalio.launcher.dialog

import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.view.ViewTreeObserver
import dralalio.launcher.R
import dralalio.launcher.ui.ElasticDragDismissFrameLayout
import dralalio.launcher.util.ActivityAnimations

abstract class DimmedDialog<DM : DialogBase>(host: DialogHost, model: DM, protected override val layoutId: Int):
		InflatedDialog<DM>(host,model),
		ViewTreeObserver.OnGlobalLayoutListener,
		ElasticDragDismissFrameLayout.DragListener {

	private val dim = inflater.inflate(R.layout.dialog_background_dimm, parentView, false) as DialogDismissView

	init {
		// the dim is added first so it stays below the dialog content
		parentView.addView(dim)
	}

	/**
	 * layoutId is a constructor property, so it is already set when inflateView runs here.
	 */
	protected val inflatedRoot: ViewGroup = inflateView()
	// falls back to the root when the layout has no separate dialog container
	protected val contentView: ViewGroup = inflatedRoot.findViewById(R.id.dialog) ?: inflatedRoot
	/**
	 * This is null unless the inflated root is an ElasticDragDismissFrameLayout, so drag dismissal
	 * works only for such layouts.
	 */
	protected var dragLayout : ElasticDragDismissFrameLayout? = inflatedRoot as? ElasticDragDismissFrameLayout
		private set

	init {
		contentView.viewTreeObserver.addOnGlobalLayoutListener(this)
		dim.setOnClickListener { dismiss() }
		dragLayout?.addDragListener(this)
	}

	override fun onDrag(elasticOffset: Float, elasticOffsetPixels: Float, rawOffset: Float, rawOffsetPixels: Float) {
	}

	override fun onStart() {
		super.onStart()
		dragLayout?.removeDragListener(this)
		host.dialogRoot.removeView(inflatedRoot)
		host.dialogRoot.removeView(dim)
	}

	override fun onGlobalLayout() {
		// The listener is removed first so the fade-in runs once, on the first layout pass; alpha
		// is reset to zero so the dim fades in from transparent.
		contentView.viewTreeObserver.removeOnGlobalLayoutListener(this)
		dim.alpha = 0f
		ActivityAnimations.EaseInterpolators.fadeIn(dim)
	}

	/**
	 * Returns the fade-out animator so callers can chain or listen to it.
	 */
	fun animateDim(): ViewPropertyAnimator = ActivityAnimations.EaseInterpolators.fadeOut(dim)

	override fun onDragDismissed() {
		dismiss()
	}
}
