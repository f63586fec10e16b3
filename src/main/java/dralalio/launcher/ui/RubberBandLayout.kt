/*
 * Shifts its children vertically by a damped overscroll offset and springs that offset back to
 * zero. The raw offset lives in overscroll: setOverscroll adds drag deltas and clamps them,
 * release starts a spring from the current value, and the spring writes back through
 * overscrollProperty, which invalidates the view so drawChild translates the children again on
 * each frame. The edge effects handed to a RecyclerView draw nothing and turn a fling that hits
 * the top or bottom into a release with signed velocity.
 */
package dralalio.launcher.ui

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import android.widget.EdgeEffect
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

import androidx.dynamicanimation.animation.FloatPropertyCompat
import androidx.dynamicanimation.animation.SpringAnimation
import app.purchase.ResourceUtils
import androidx.dynamicanimation.animation.SpringForce

import dralalio.launcher.R

import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sign

open class RubberBandLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    /**
     * Signed raw offset in pixels; positive values shift children down and negative values shift
     * them up.
     */
    var overscroll: Float = 0f

    private val maxOverscroll =
        ResourceUtils.getDimension(context, R.dimen.scrollbar_max_overscroll)
    private val overscrollSpring = SpringAnimation(
        this, overscrollProperty, 0f
    ).apply {
        setSpring(SpringForce(0f).apply {
            setStiffness(525f)
            setDampingRatio(0.75f)
        })
    }

    /**
     * Skips the spring when nothing is moving and nothing is offset; otherwise it animates from
     * the current offset with the given velocity.
     */
    fun release(velocity: Float) {
        if (velocity == 0f && overscroll == 0f) {
            return
        }

        overscrollSpring.setStartVelocity(velocity)
        overscrollSpring.setStartValue(overscroll)
        overscrollSpring.start()
    }

    override fun drawChild(canvas: Canvas?, child: View?, drawingTime: Long): Boolean {
        return if (overscroll != 0f && canvas != null) {
            val save = canvas.save()
            // At o = 1 the curve gives 0.8 × (1.25 − 1) = 0.2, which matches the constant used
            // beyond it; o = 0.5 gives about 0.164 of the limit.
            val o = abs(overscroll / maxOverscroll)
            // Dampened offset that flattens out once the overscroll reaches its maximum
            val f = if (o > 1) 0.19999999f else 0.8f * (1.25f * o - o.pow(1.25f))
            canvas.translate(0f, (f * maxOverscroll * sign(overscroll)))
            val drawn = super.drawChild(canvas, child, drawingTime)
            canvas.restoreToCount(save)
            drawn
        } else {
            super.drawChild(canvas, child, drawingTime)
        }
    }

    fun createEdgeEffectFactory(): RecyclerView.EdgeEffectFactory {
        return RubberBandEdgeEffectFactory()
    }

    /**
     * Subtracts the delta, so a negative (upward) scroll pulls the children down; with a limit of
     * 100, a value of 90 and a delta of -30 give 120, which is clamped to 100.
     */
    fun setOverscroll(delta: Int) {
        overscroll -= delta
        overscroll = overscroll.coerceAtLeast(-maxOverscroll).coerceAtMost(maxOverscroll)
        invalidate()
    }

    private inner class RubberBandEdgeEffectFactory : RecyclerView.EdgeEffectFactory() {
        override fun createEdgeEffect(view: RecyclerView, direction: Int): EdgeEffect {
            return when (direction) {
                RecyclerView.EdgeEffectFactory.DIRECTION_TOP -> {
                    RubberBandEdgeEffect(context, 1f)
                }
                RecyclerView.EdgeEffectFactory.DIRECTION_BOTTOM -> {
                    RubberBandEdgeEffect(context, -1f)
                }
                else -> super.createEdgeEffect(view, direction)
            }
        }
    }

    private inner class RubberBandEdgeEffect constructor(
        context: Context, private val direction: Float
    ) : EdgeEffect(context) {

        override fun onAbsorb(velocity: Int) {
            release(velocity * direction)
        }

        /**
         * No glow is drawn and pulls are ignored; drag overscroll comes from
         * RubberBandLayoutManager through setOverscroll.
         */
        override fun draw(canvas: Canvas?): Boolean {
            return false
        }

        override fun onPull(deltaDistance: Float, displacement: Float) {}
    }

    companion object {
        private val overscrollProperty =
            object : FloatPropertyCompat<RubberBandLayout>("value") {
                override fun getValue(layout: RubberBandLayout): Float {
                    return layout.overscroll
                }

                // Invalidating here redraws the children at each spring step.
                override fun setValue(layout: RubberBandLayout, value: Float) {
                    layout.overscroll = value
                    layout.invalidate()
                }
            }
    }
}
