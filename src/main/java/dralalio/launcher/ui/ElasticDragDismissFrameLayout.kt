/*
 * Lets its content be dragged vertically with damped, logarithmic resistance and reports when the
 * drag passes a dismiss distance. Drags arrive either as direct touch moves seen in
 * onInterceptTouchEvent or as nested scrolls from a vertically scrolling child, and
 * nestedScrolling keeps the two paths apart. Both paths add to totalDrag and call
 * updateTranslation, which moves the view, can scale it and notifies the DragListeners. A release
 * calls handleRelease, which either fires onDragDismissed or springs the view back and reports a
 * zero offset.
 */
package dralalio.launcher.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import app.purchase.MaxLayoutStyleable
import dralalio.launcher.util.ActivityAnimations
import kotlin.math.abs
import kotlin.math.log10

class ElasticDragDismissFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    // configurable attribs
    private var dismissDistance = Float.MAX_VALUE
    /**
     * A positive value makes onSizeChanged derive dismissDistance from the height; -1 keeps the
     * pixel distance.
     */
    private var dismissFraction = -1f
    private var minScale = 1f
    private var shouldScale = false
    private var dragFactor = 0.8f

    // state
    private val touchSlop: Float = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
    /**
     * At most one direction flag is set at a time. The first nonzero delta picks the direction,
     * and it holds until handleRelease, resetPosition or a reversal in updateTranslation clears
     * both flags.
     */
    private var draggingDown = false
    private var draggingUp = false
    /**
     * Signed total in pixels: positive when the finger moves up (scroll dy > 0), negative when it
     * moves down.
     */
    private var totalDrag = 0f
    /**
     * handleRelease checks this, and when the last event was ACTION_DOWN it resets the view at
     * once instead of animating.
     */
    private var lastAction = 0
    private var nestedScrolling = false

    private var isDragging = false
    private var initialTouchY = 0f

    private var listeners: MutableList<DragListener> = ArrayList()

    private fun dispatchOnDrag(elasticOffset: Float, elasticOffsetPixels: Float, rawOffset: Float, rawOffsetPixels: Float) {
        if (listeners.isEmpty()) {
            return
        }

        for (listener in listeners) {
            listener.onDrag(elasticOffset, elasticOffsetPixels, rawOffset, rawOffsetPixels)
        }
    }

    private fun dispatchOnDragDismissed() {
        if (listeners.isEmpty()) {
            return
        }

        // A copy: a dismissed listener (a dialog) removes itself while it is told.
        for (listener in listeners.toList()) {
            listener.onDragDismissed()
        }
    }

    init {
        // get any attr overrides
        val typedArray = getContext().obtainStyledAttributes(attrs, MaxLayoutStyleable.R__ElasticDragDismissFrameLayout, 0, 0)
        // A pixel distance wins over a fraction. With neither set, dismissDistance stays
        // Float.MAX_VALUE, so a release never dismisses and the elastic offset stays near zero.
        if (typedArray.hasValue(0)) {
            dismissDistance = typedArray.getDimensionPixelSize(0, 0).toFloat()
        } else if (typedArray.hasValue(1)) {
            dismissFraction = typedArray.getFloat(1, dismissFraction)
        }

        if (typedArray.hasValue(2)) {
            minScale = typedArray.getFloat(2, minScale)
            // Scaling is enabled only when minScale differs from 1.
            shouldScale = minScale != 1f
        }

        if (typedArray.hasValue(3)) {
            dragFactor = typedArray.getFloat(3, dragFactor)
        }
        typedArray.recycle()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (dismissFraction > 0f) {
            // For example, a fraction of 0.25 with a height of 800 gives a dismissDistance of 200.
            dismissDistance = h * dismissFraction
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        lastAction = ev.action
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                initialTouchY = ev.y
            }
            MotionEvent.ACTION_MOVE -> {
                if (!nestedScrolling) {
                    val distance = initialTouchY - ev.y
                    // This reads as (!isDragging && distance > touchSlop) || distance <
                    // -touchSlop.
                    if (!isDragging && distance > touchSlop || distance < -touchSlop) {
                        isDragging = true
                    }

                    // dragDelta is the change since the last move. For example, totalDrag 10 and
                    // distance 25 give a delta of 15, after which totalDrag is 25.
                    val dragDelta = distance - totalDrag
                    totalDrag += dragDelta
                    if (dragDelta < 0f && !draggingDown && !draggingUp) {
                        draggingUp = true
                        if (shouldScale) {
                            // Dragging up scales about the bottom edge and dragging down about the
                            // top edge, so the edge on the side the drag started from stays put.
                            pivotY = height.toFloat()
                        }
                    } else if (dragDelta > 0f && !draggingUp && !draggingDown) {
                        draggingDown = true
                        if (shouldScale) {
                            pivotY = 0f
                        }
                    }
                    updateTranslation()
                }
            }
            MotionEvent.ACTION_UP -> {
                if (!nestedScrolling && isDragging) {
                    handleRelease()
                    isDragging = false
                    // Returning true takes the gesture from the child, which gets a cancel instead
                    // of this event.
                    return true
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                if (!nestedScrolling && isDragging) {
                    handleRelease()
                    isDragging = false
                    return true
                }
            }
        }

        return super.onInterceptTouchEvent(ev)
    }

    override fun onStartNestedScroll(child: View, target: View, nestedScrollAxes: Int): Boolean {
        // Set only for a vertical scroll, the one accepted and so ended by onStopNestedScroll;
        // until then ACTION_MOVE ignores direct drags.
        val vertical = nestedScrollAxes and View.SCROLL_AXIS_VERTICAL != 0
        if (vertical) nestedScrolling = true
        return vertical
    }

    override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray) {
        // Consumes scroll that undoes an active drag before the child can scroll. When dragged up,
        // totalDrag is negative and a positive dy moves it back toward zero; the reverse holds for
        // a drag down.
        if (draggingUp && dy > 0 || draggingDown && dy < 0) {
            applyScrollDelta(dy)
            consumed[1] = dy
        }
    }

    override fun onNestedScroll(target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int) {
        // Only scroll the child could not use, that is overscroll at its ends, starts or extends a
        // drag.
        applyScrollDelta(dyUnconsumed)
    }

    override fun onStopNestedScroll(target: View) {
        nestedScrolling = false
        handleRelease()
    }

    fun applyScrollDelta(delta: Int) {
        // A zero delta would neither move the view nor pick a direction.
        if (delta == 0) return

        totalDrag += delta.toFloat()
        if (delta < 0 && !draggingDown && !draggingUp) {
            draggingUp = true
            if (shouldScale) {
                pivotY = height.toFloat()
            }
        } else if (delta > 0 && !draggingUp && !draggingDown) {
            draggingDown = true
            if (shouldScale) {
                pivotY = 0f
            }
        }
        updateTranslation()
    }

    private fun handleRelease() {
        // On dismissal the translation and drag state are left as they are, so listeners see the
        // view where it was released.
        if (abs(totalDrag) >= dismissDistance) {
            dispatchOnDragDismissed()
            return
        }

        if (lastAction == MotionEvent.ACTION_DOWN) {
            translationY = 0f
            scaleX = 1f
            scaleY = 1f
        } else {
            animate().translationY(0f).scaleX(1f).scaleY(1f).setDuration(200L).setInterpolator(ActivityAnimations.EaseInterpolators.getInterpolator()).setListener(null).start()
        }
        totalDrag = 0f
        draggingDown = false
        draggingUp = false

        dispatchOnDrag(0f, 0f, 0f, 0f)
    }

    fun updateTranslation() {
        // Reduce the effect as we move further
        var offsetRatio = log10(1.0 + abs(totalDrag) / dismissDistance).toFloat()
        var dragTo = dismissDistance * offsetRatio * dragFactor

        // A drag down gets a negative translation, so the view moves up with the finger.
        if (draggingDown) dragTo *= -1f
        translationY = dragTo
        if (shouldScale) {
            val scale = 1 - (1 - minScale) * offsetRatio
            scaleX = scale
            scaleY = scale
        }

        // Crossing back past zero resets everything here, so the next delta chooses a fresh
        // direction.
        if (draggingUp && totalDrag >= 0 || draggingDown && totalDrag <= 0) {
            // had dragged up and now scrolled down enough to reverse
            // OR had dragged down and now scrolled up enough to reverse
            totalDrag = 0f
            draggingDown = false
            draggingUp = false
            translationY = 0f
            scaleX = 1f
            scaleY = 1f
            offsetRatio = 0f
            dragTo = 0f
        }

        // Reports the elastic ratio, the signed elastic pixels, the raw fraction of
        // dismissDistance capped at 1, and the signed raw total.
        dispatchOnDrag(offsetRatio, dragTo, (abs(totalDrag) / dismissDistance).coerceAtMost(1f), totalDrag)
    }

    /**
     * Takes a nullable listener; removing null or an absent listener leaves the list unchanged.
     */
    fun removeDragListener(dragListener: DragListener?) {
        listeners.remove(dragListener)
    }

    fun addDragListener(dragListener: DragListener) {
        listeners.add(dragListener)
    }

    /**
     * Unlike handleRelease, this neither checks for dismissal nor notifies listeners.
     */
    fun resetPosition(immediate: Boolean) {
        if (immediate) {
            translationY = 0f
            scaleX = 1f
            scaleY = 1f
        } else {
            animate().translationY(0f).scaleX(1f).scaleY(1f).setDuration(200L).setInterpolator(ActivityAnimations.EaseInterpolators.getInterpolator()).setListener(null).start()
        }

        totalDrag = 0f
        draggingDown = false
        draggingUp = false
    }

    /**
     * Receives each offset change from updateTranslation, a zero offset after each release that
     * does not dismiss, and onDragDismissed once the release distance reaches dismissDistance.
     */
    interface DragListener {
        fun onDrag(elasticOffset: Float, elasticOffsetPixels: Float, rawOffset: Float, rawOffsetPixels: Float)

        fun onDragDismissed()
    }
}
