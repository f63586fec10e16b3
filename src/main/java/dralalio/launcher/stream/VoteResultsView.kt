/*
 * Shows one post's vote as radio buttons, then as animated horizontal bars. showResults fills
 * optionsById with one button per option under generated view ids. If counts are already known,
 * VoteProgress is built and the bars grow; otherwise the model is asked to deliver them. Picking a
 * button votes through the model and starts the same bar animation, which onDraw renders from the
 * shared progress fraction.
 */
package dralalio.launcher.stream

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.transition.Fade
import android.transition.TransitionManager
import android.util.AttributeSet
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton

import androidx.core.content.ContextCompat

import dralalio.launcher.R
import dralalio.launcher.backend.model.common.VoteOption

internal class VoteResultsView constructor(context: Context, attrs: AttributeSet?,
	defStyleAttr: Int): View(context, attrs, defStyleAttr)
{
	constructor(context: Context, attrs: AttributeSet?): this(context, attrs, 0)

	private var results: VoteResults? = null
	private val optionsById = SparseArray<VoteOption>()

	/**
	 * Assumes this view's parent is a FrameLayout holding the stream_vote_items layout.
	 */
	private val voteItemsLayout by lazy { (parent as FrameLayout).findViewById<LinearLayout>(R.id.stream_vote_items) }

	class VoteProgress constructor(val counts: IntArray = IntArray(0), val total: Int = 0) {
		private val interpolator = AccelerateDecelerateInterpolator()
		private var fraction = 0.0f

		val optionCount get() = counts.size

		fun setFraction(value: Float) {
			fraction = value
		}

		// Each bar starts a little later than the previous one and grows to its share of the total.
		fun getBarLength(index: Int): Float {
			// With 3 options: n = 2, stagger = 1/4; bar 0 is full at fraction 0.5, bar 2 starts at
			// 0.5 and is full at 1.0.
			val n = counts.size.toFloat() - 1
			val stagger = (n - 1) / (n * n)
			val time = (n * (fraction - index * stagger)).coerceIn(0.0f, 1.0f)
			// The eased time scales the bar's share; with counts 1, 3 and total 4, bar 1 ends at
			// 0.75 of the width.
			return interpolator.getInterpolation(time) * (counts[index].toFloat() / total)
		}
	}

	private var progress = VoteProgress()

	private fun buildProgress() {
		val counts = results?.counts
		if (counts != null) {
			// Values are copied in the SparseArray's ascending key order, and their sum becomes
			// the total.
			val cts = IntArray(counts.size()) { i -> counts.valueAt(i) }
			progress = VoteProgress(cts, cts.sum())
		}
	}

	private val linePaint = Paint().apply {
		color = ContextCompat.getColor(context, R.color.stream_line)
		isAntiAlias = true
		strokeWidth = 24 * resources.displayMetrics.density
		strokeCap = Paint.Cap.ROUND
	}

	override fun onDraw(canvas: Canvas) {
		// Each option gets a row of height/options; e.g. with height 300 and 3 options, bars sit
		// at y 50, 150 and 250.
		val yOffset = height / (optionsById.size() * 2).toFloat()
		for (i in progress.counts.indices) {
			val length = progress.getBarLength(i)
			val y = yOffset * (2 * i + 1)
			val margin = 16 * resources.displayMetrics.density
			canvas.drawLine(
				margin, y,
				margin + length * (width - 2 * margin), y,
				linePaint)
		}
	}

	fun reset() {
		visibility = GONE
		results = null
		progress = VoteProgress()

		optionsById.clear()
	}

	private var model: StreamModel? = null

	private fun onVoteOptionSelected(view: View) {
		val optionId = view.id
		// The clicked button's id is the generated key stored in showResults.
		val option = optionsById[optionId]
		results?.let { model?.vote(it.post.id, option.optionId) }

		showBars()
	}

	// Hides the options and lets the bars grow to the counts.
	private fun showBars() {
		(parent as ViewGroup).also { p ->
			TransitionManager.beginDelayedTransition(p, Fade())
		}

		voteItemsLayout.visibility = INVISIBLE
		visibility = VISIBLE

		ValueAnimator.ofFloat(0.0f, 1.0f).apply {
			// Each option adds 600 ms, so 3 options animate over 1800 ms after a 250 ms delay.
			duration = 600L * progress.optionCount
			addUpdateListener {
				val time = animatedValue as Float
				progress.setFraction(time)

				invalidate()
			}
			startDelay = 250L
		}.start()
	}

	fun showResults(voteResults: VoteResults, model: StreamModel) {
		// Clears any previous options, bars and option buttons, and shows the items again.
		reset()
		voteItemsLayout.removeAllViews()
		voteItemsLayout.visibility = VISIBLE

		results = voteResults
		this.model = model

		voteResults.post.options?.forEach {
			val id = View.generateViewId()
			optionsById.put(id, it)

			val optionText = it.optionData.toString()

			val button = RadioButton(context).apply {
				setId(id)
				setText(optionText)
				setOnClickListener { v ->
					onVoteOptionSelected(v)
				}
			}
			voteItemsLayout.addView(button, LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT)
		}

		if (voteResults.counts == null) {
			// Buttons stay shown until counts arrive; no bars are built yet.
			model.deliver(voteResults.post.id)
		}
		else {
			buildProgress()
			showBars()
		}
	}
}
