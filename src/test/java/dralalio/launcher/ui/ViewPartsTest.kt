/*
 * Builds three view classes directly under Robolectric, with no activity, and drives each by hand.
 * The drag-dismiss frame gets raw touch events after its child starts and stops a nested scroll.
 * The item animator runs twice on one holder while the main looper's clock is moved on. The
 * rounded-top view is built from an attribute set. Each test checks one number the view reports: a
 * drag offset, a count of finish callbacks or an elevation.
 */
package dralalio.launcher.ui

import android.os.Looper
import android.os.SystemClock
import android.view.ContextThemeWrapper
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.shape.MaterialShapeDrawable
import dralalio.launcher.R
import dralalio.launcher.util.SlideItemAnimator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** View parts whose faults no screen of the app reaches today: a horizontal nested scroll in the drag-dismiss frame, the slide animator, the rounded-top view. */
@RunWith(RobolectricTestRunner::class)
class ViewPartsTest {
    /**
     * Wrapping the application in AppTheme lets the views below resolve theme attributes when they
     * are built.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)

    @Test
    fun dragDismissFrameStillFollowsADragAfterAChildsHorizontalScroll() {
        val frame = ElasticDragDismissFrameLayout(context)
        val child = View(context).apply { isClickable = true; isNestedScrollingEnabled = true }
        frame.addView(child)
        // Measuring and laying out at a phone size gives the frame real bounds before any touch
        // reaches it.
        frame.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        frame.layout(0, 0, 1080, 1920)
        var dragged = 0f
        frame.addDragListener(object : ElasticDragDismissFrameLayout.DragListener {
            override fun onDrag(elasticOffset: Float, elasticOffsetPixels: Float, rawOffset: Float, rawOffsetPixels: Float) { dragged = rawOffsetPixels }
            override fun onDragDismissed() {}
        })
        // declined by the frame, so it is never told the scroll's end
        child.startNestedScroll(View.SCROLL_AXIS_HORIZONTAL)
        child.stopNestedScroll()
        val t = SystemClock.uptimeMillis()
        // Down at y 900, then a move 50 ms later to y 1100, is a 200 px drag toward the bottom.
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 540f, 900f, 0))
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 540f, 1100f, 0))
        // The listener reports the 200 px finger travel as -200 raw pixels, compared exactly.
        assertEquals(-200f, dragged, 0f)
    }

    @Test
    fun slideAnimatorReportsTheEndOfItsLastAddAndMove() {
        val animator = SlideItemAnimator(100f)
        val holder = object : RecyclerView.ViewHolder(View(context)) {}
        var finished = 0
        animator.animateAdd(holder)
        animator.runPendingAnimations()
        // ItemAnimator.isRunning with a listener calls it once, when every running animation has
        // ended, or at once if none runs; each batch therefore adds exactly 1.
        animator.isRunning { finished++ }
        // Two seconds of main-looper time let the posted animation steps run to their end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(1, finished)

        // A move from (0, 0) to (0, 100) reuses the same holder for a second batch.
        animator.animateMove(holder, 0, 0, 0, 100)
        animator.runPendingAnimations()
        animator.isRunning { finished++ }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(2, finished)
    }

    @Test
    fun roundedTopViewsShadowTakesTheLayoutsElevation() {
        // The elevation arrives only through the attribute set, as it would from a layout.
        val attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.elevation, "8dp").build()
        val view = BackgroundRoundedTopView(context, attrs)
        assertTrue(view.elevation > 0f)
        // The background must be a MaterialShapeDrawable whose own elevation matches the view's
        // exactly, so its shadow is drawn at the layout's height.
        assertEquals(view.elevation, (view.background as MaterialShapeDrawable).elevation, 0f)
    }
}
