package dralalio.launcher.scrollbar

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewConfiguration

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import common.ScrollCallback
import app.purchase.ScrollPreferences

import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.util.Edge
import dralalio.launcher.util.SwitchCaseException

class FastScroller(private val owner: AppComponent, private val view: ScrollbarView, private val handle: ScrollbarHandle, private val recyclerView: RecyclerView, private val callback: ScrollCallback) : ScrollPreferences.ViewCallback {
    private var activeSectionIndex = -1

    private var animating = false
    private var cachedVisible: Boolean? = null
    private var currentItem: ScrollbarItem? = null
    private var currentLabel: String? = null
    private var currentOffset = 0f
    private var currentSection: ScrollbarSections.Section? = null
    private var dragging = false
    private var fadeFraction = 0f
    private var fastScrollEnabled = false
    private val handleDiameter: Float
    private val handleMargin: Float
    private val handleRadius: Float
    private var iconDrawable: Drawable? = null
    private var iconOffset = 0f
    private var indicatorOffset = 0f
    private var indicatorRatio = 0f
    private var itemHeight = 0f
    private var labelX = 0f
    private val maxCharWidth: Float
    private var revealFraction = 0f
    private var sectionCount = 0
    private var sectionFraction = 0f
    private var sectionSize = 0f
    private var sections: List<ScrollbarSections.Section> = emptyList()
    private val revealAnimator: ValueAnimator
    private val pressAnimator: ValueAnimator
    private val resources: Resources = owner.context.resources
    private var scrollToOffset = 0
    private val horizontalMargin: Float = resources.getDimension(R.dimen.tile_horizontalMargin)
    private val horizontalMarginEnd: Float = resources.getDimension(R.dimen.tile_horizontalMargin_end_combined)
    private val pressedOffset: Float = resources.getDimension(R.dimen.scrollbar_pressed_offset)
    private val sectionListener: ScrollbarPresenter = owner.scrollController
    /**
     * A third of the double-tap slop, so two taps must land almost on the same spot to count as a
     * double tap.
     */
    private val touchSlop: Float = ViewConfiguration.get(view.context).scaledDoubleTapSlop * 0.33f
    private var trackStart = 0f
    private var trackEnd = 0f
    private var trackRect = RectF()
    private var textOffset = 0f
    private var textY = 0f
    private val textPaint: Paint

    private var touchedHandle = false
    private var lastTouchX = 0f
    private var touchY = 0f

    private var lastTapTime: Long = 0
    private var downX = 0f
    private var downY = 0f

    private var state = ScrollState.IDLE
    /**
     * The handler binds to the constructing thread's looper, so this must be built on a thread
     * that has one, normally the UI thread.
     */
    private val handler = Handler(Looper.myLooper()!!)
    private var trackLeft = 0f
    private var sectionPadding = 0f
    private val scrollbarWidth: Float = resources.getDimension(R.dimen.scrollbar_width)
    private val scrollbarHalfWidth = scrollbarWidth / 2.0f
    private val resetRunnable = Runnable {
        // BLOCKED_SCROLL means the section changed while a reset was pending, so a new reset cycle
        // is chained instead of dropping the change.
        if (this.state == ScrollState.BLOCKED_SCROLL) {
            this.state = ScrollState.SCROLLED
            this.scheduleSectionReset()
        } else {
            this.state = ScrollState.IDLE
        }
    }

    private var viewHeight = 0f
    private val textSize: Float = resources.getDimensionPixelSize(R.dimen.primary_text_size).toFloat()
    private var targetOffset = 0f

    init {
        pressAnimator = ValueAnimator.ofFloat(0.0f, 1.0f).apply {
            setDuration(resources.getInteger(R.integer.scrollbar_animation_time_press).toLong())
            addUpdateListener { valueAnimator ->
                fadeFraction = valueAnimator.animatedFraction
                animateOffset(false)
                this@FastScroller.view.invalidate()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animator: Animator) {
                    animating = false
                    view.invalidate()
                }

                override fun onAnimationStart(animator: Animator) {
                    animating = true
                }
            })
        }
        revealAnimator = ValueAnimator.ofFloat(0.0f, 1.0f).apply {
            setDuration(resources.getInteger(R.integer.scrollbar_animation_time_press).toLong())
            addUpdateListener { valueAnimator ->
                revealFraction = valueAnimator.animatedFraction
                view.invalidate()
            }
        }
        handleMargin = resources.getDimension(R.dimen.scrollbar_handle_margin)
        handleDiameter = resources.getDimension(R.dimen.scrollbar_handle_diameter)
        handleRadius = handleDiameter / 2.0f
        textPaint = Paint().let { paint ->
            paint.color = view.textColorOnWallpaper
            paint.isAntiAlias = true
            paint.textSize = textSize
            Paint(paint).also {
                it.typeface = owner.textProvider.fontSet.getTypeface(true, false)
            }
        }
        // Slot size for a glyph or icon, based on the width of "M" scaled by 4/3.
        maxCharWidth = textPaint.measureText("M") * 1.3333334f
        if (Color.alpha(view.textShadowColorOnWallpaper) > 0) {
            textPaint.setShadowLayer(resources.getInteger(R.integer.shadow_radius).toFloat(), 0.0f, resources.getInteger(R.integer.shadow_dy).toFloat(), view.textShadowColorOnWallpaper)
        }
    }

    // Gaussian falloff that bulges the entries near the touch point away from the edge
    private fun computeBounceOffset(f: Float): Float {
        val ratio = indicatorRatio
        if (ratio != 0.0f && (animating || dragging)) {
            // Computes 2^(-4·f²/ratio): 1 at the touch point, falling off with distance f. With
            // ratio 0.25 and f 0.25 the result is 2^-1 = 0.5.
            var bounce = Math.pow(2.0, (-4 * f * f).toDouble() * (1 / ratio)).toFloat()
            if (Edge.START.isRight()) {
                bounce = -bounce
            }
            // While the press animation runs, the bulge is scaled by its progress so it grows in
            // and shrinks out instead of jumping.
            return if (animating) bounce * fadeFraction else bounce
        }
        return 0.0f
    }

    private fun updateSections() {
        if (sections.isEmpty()) {
            view.invalidate()
        } else {
            owner.widgetManager.let { settings ->
                trackStart = settings.getTrackStart()
                trackEnd = settings.getTrackEnd()
                sectionSize = settings.computeSectionSize(sections.size)
                targetOffset = settings.computeViewHeight(trackStart.toInt(), trackEnd.toInt(), sectionSize.toInt())
                // A drag in progress keeps its own offset; only the resting target is updated.
                if (!dragging) {
                    currentOffset = targetOffset
                }
            }
            applyOffset(true)
        }
    }

    private fun indexForY(f: Float) = when {
        sections.isEmpty() -> -1
        f < trackRect.top -> 0
        // A touch below the track maps to the last section, and one above it to the first, so
        // every touch resolves to a valid index whenever sections exist.
        f >= trackRect.top + trackRect.height() -> sections.size - 1
        else -> ((f - trackRect.top) / (trackRect.height() / sections.size)).toInt()
    }

    private fun scheduleSectionReset() {
        val section = currentSection
        if (section == null) {
            state = ScrollState.IDLE
            return
        }
        if (dragging) {
            sectionListener.onItemSelected(this, section)
        }
        // The reset runs after 64 ms. If another section change arrived meanwhile
        // (BLOCKED_SCROLL), the runnable schedules one more round rather than going idle, which
        // throttles section notifications while dragging.
        handler.postDelayed(resetRunnable, 64L)
    }

    private fun applyOffset(z: Boolean) {
        if (sections.isNotEmpty()) {
            val rectF = RectF(
                if (Edge.START.isRight()) 0.0f else viewHeight - scrollbarWidth,
                currentOffset,
                if (Edge.START.isRight()) scrollbarWidth else viewHeight,
                currentOffset + sectionSize
            )
            itemHeight = rectF.height() / sections.size
            // Vertical padding centres one text line in its slot: slot height minus the font's
            // ascent-to-descent span, halved.
            sectionPadding = (itemHeight - (textPaint.descent() - textPaint.ascent())) / 2
            // Icons are drawn as maxCharWidth squares, so these offsets centre them vertically in
            // a slot and horizontally in the bar.
            textOffset = (itemHeight - maxCharWidth) / 2.0f
            iconOffset = (scrollbarWidth - maxCharWidth) / 2.0f
            trackLeft = rectF.left
            trackRect = rectF
        }
        if (z) {
            view.invalidate()
        }
    }

    private fun animateOffset(z: Boolean) {
        if (dragging) {
            // While dragging, the track only moves when the finger leaves it. It is pulled toward
            // the finger, clamped to trackStart or trackEnd, and blended with the resting position
            // by fadeFraction.
            if (touchY < currentOffset) {
                val f = touchY.coerceAtLeast(trackStart)
                currentOffset = (targetOffset * (1.0f - fadeFraction) + f * fadeFraction)
                applyOffset(z)
            } else if (touchY > currentOffset + sectionSize) {
                // Subtracting sectionSize aligns the bottom of the track, not its top, with the
                // finger.
                val f2 = touchY.coerceAtMost(trackEnd) - sectionSize
                currentOffset = (targetOffset * (1.0f - fadeFraction) + f2 * fadeFraction)
                applyOffset(z)
            }
        } else {
            // When not dragging, the track eases back toward targetOffset as fadeFraction changes.
            currentOffset = (targetOffset * (1.0f - fadeFraction) + currentOffset * fadeFraction)
            applyOffset(z)
        }
    }

    private fun updateAnimationState() {
        val z = dragging || fastScrollEnabled
        val onEnabled = if (sections.isEmpty()) false else z
        // cachedVisible starts null so the first call always starts or reverses the reveal
        // animation, even when the bar begins hidden.
        if (cachedVisible == null || cachedVisible != onEnabled) {
            cachedVisible = onEnabled
            if (onEnabled) {
                // If a reveal is still running when visibility flips back on, it is reversed
                // rather than restarted, so it turns around from its current fraction.
                if (revealAnimator.isRunning) {
                    revealAnimator.reverse()
                    return
                }
                revealAnimator.start()
                return
            }
            revealAnimator.reverse()
        }
    }

    private fun computeIndicatorOffset() {
        val unclampedOffset: Float
        val maxOffset: Float
        if (touchedHandle) {
            unclampedOffset = pressedOffset
            maxOffset = unclampedOffset
        } else {
            maxOffset = viewHeight - scrollbarHalfWidth - handleMargin - handleDiameter - handleMargin
            // The offset is measured from the edge the bar sits on, so on the left-edge layout the
            // touch x is mirrored against viewHeight before pressedOffset is added.
            unclampedOffset = (if (Edge.START.isRight()) lastTouchX else viewHeight - lastTouchX) + pressedOffset
        }
        // Clamped to [0, maxOffset] so the handle never leaves the view; e.g. viewHeight 400, half
        // width 12, margins 8, diameter 40 gives a maximum of 332.
        indicatorOffset = unclampedOffset.coerceAtMost(maxOffset).coerceAtLeast(0.0f)
        // indicatorRatio widens or narrows the bounce curve; a zero ratio turns the bounce off in
        // computeBounceOffset.
        indicatorRatio = indicatorOffset / viewHeight
    }

    private fun positionHandle() {
        handle.apply {
            x = if (Edge.START.isRight()) {
                trackLeft + trackRect.width() / 2.0f + indicatorOffset + handleMargin
            } else {
                trackLeft + trackRect.width() / 2.0f - indicatorOffset - handleMargin - handleDiameter
            }
            y = touchY - handleRadius
            invalidate()
        }
    }

    fun isInTopMargin(f: Float): Boolean {
        return f <= horizontalMargin
    }

    fun isInBottomMargin(f: Float): Boolean {
        return f >= viewHeight - horizontalMarginEnd
    }

    fun scrollToSection(section: ScrollbarSections.Section) {
        (recyclerView.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(section.index, scrollToOffset)
    }

    fun resetScroll() {
        recyclerView.layoutManager?.smoothScrollToPosition(recyclerView, null, 0)
    }

    fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_UP -> {
                stopDragging(true)
                return false
            }
            MotionEvent.ACTION_CANCEL -> {
                stopDragging(true)
                return false
            }
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                if (sections.isEmpty()) {
                    return false
                }
                if (event.action == MotionEvent.ACTION_DOWN) {
                    // A touch in the edge margin counts as grabbing the handle, which pins the
                    // indicator at pressedOffset instead of following x.
                    touchedHandle = if (Edge.START.isRight()) isInBottomMargin(event.x) else isInTopMargin(event.x)
                    dragging = true
                    updateAnimationState()
                    callback.setAnimating(false)
                    // activeSectionIndex is still -1 here on the first down after stopDragging.
                    sectionListener.onDraggingChanged(this, true, activeSectionIndex)
                    touchY = event.y
                    // A second down within 300 ms and within touchSlop of the previous one is
                    // treated as a double tap. It returns before the press animation starts and
                    // before the tap time is recorded, so a third tap does not chain.
                    if (event.eventTime - lastTapTime <= 300 && Math.abs(event.x - downX) <= touchSlop && Math.abs(event.y - downY) <= touchSlop && owner.lockScreen.isTapEnabled) {
                        owner.lockScreen.onDoubleTap()
                        return true
                    }
                    lastTapTime = event.eventTime
                    downX = event.x
                    downY = event.y
                    // Reversing a running press animation lets a quick re-press turn around
                    // mid-fade instead of snapping back to zero.
                    if (!pressAnimator.isRunning) {
                        pressAnimator.start()
                    } else {
                        pressAnimator.reverse()
                    }
                }
                lastTouchX = event.x
                touchY = event.y
                if (dragging) {
                    computeIndicatorOffset()
                    animateOffset(true)
                    indexForY(event.y).apply {
                        if (activeSectionIndex != this) {
                            activeSectionIndex = this
                            // indexForY only returns -1 for empty sections, which this branch
                            // already excludes, so the index is in range here.
                            setCurrentSection(sections[this])
                            if (state == ScrollState.IDLE) {
                                state = ScrollState.SCROLLED
                                scheduleSectionReset()
                            } else if (state == ScrollState.SCROLLED) {
                                state = ScrollState.BLOCKED_SCROLL
                            }
                        }
                    }
                    positionHandle()
                    return true
                }
                positionHandle()
                return false
            }
            else -> return false
        }
    }

    fun onDraw(canvas: Canvas) {
        // Drawing continues while any animation runs, so the fade-out stays visible after dragging
        // ends.
        if (dragging || fastScrollEnabled || animating || revealAnimator.isRunning) {
            sectionCount = sections.size
            if (sectionCount != 0) {
                for (i in 0 until sectionCount) {
                    sectionFraction = (i + 1).toFloat() / sectionCount
                    val scrollbarItem = sections[i].item
                    currentItem = scrollbarItem
                    when (scrollbarItem) {
                        is LetterItem -> {
                            val label = scrollbarItem.text
                            currentLabel = label
                            // With revealFraction 0 the label sits a full scrollbarWidth past
                            // trackLeft, out of the bar; at 1 it is centred in the bar. The bounce
                            // term then pushes it sideways by up to indicatorOffset near the
                            // finger.
                            labelX = trackLeft + (scrollbarWidth + (((scrollbarWidth - textPaint.measureText(label)) / 2.0f) - scrollbarWidth) * revealFraction) - (computeBounceOffset((sectionFraction) - (touchY - trackRect.top + (itemHeight / 2)) / trackRect.height()) * indicatorOffset)
                            // Subtracting ascent turns the top of the padded slot into a text
                            // baseline, because ascent is negative.
                            textY = (trackRect.top + itemHeight * i + sectionPadding) - textPaint.ascent()
                            canvas.drawText(label, labelX, textY, textPaint)
                        }
                        is IconItem -> {
                            iconDrawable = (sections[i].item as IconItem).getWallpaperIcon(view.context, view.getIconTint())
                            labelX = trackLeft + (scrollbarWidth + (iconOffset - scrollbarWidth) * revealFraction) - (computeBounceOffset((sectionFraction) - (touchY - trackRect.top + (itemHeight / 2)) / trackRect.height()) * indicatorOffset)
                            textY = trackRect.top + itemHeight * i + textOffset
                            iconDrawable!!.setBounds(labelX.toInt(), textY.toInt(), (labelX + maxCharWidth).toInt(), (textY + maxCharWidth).toInt())
                            iconDrawable!!.draw(canvas)
                        }
                        else -> throw SwitchCaseException(scrollbarItem.type)
                    }
                }
            }
        }
    }

    override fun onLayoutChanged(sv: ScrollPreferences) {
        scrollToOffset = sv.iconSize
        updateSections()
    }

    fun scrollToPosition(i: Int) {
        (recyclerView.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(i, scrollToOffset)
    }

    fun setSections(sections: List<ScrollbarSections.Section>) {
        this.sections = sections
        updateSections()
        updateAnimationState()
    }

    fun stopDragging(z: Boolean) {
        if (dragging) {
            state = ScrollState.IDLE
            if (z) {
                // A normal release animates the offsets back through the reversed press animation.
                // The non-animated path resets them at once.
                pressAnimator.reverse()
            } else {
                indicatorOffset = 0.0f
                indicatorRatio = 0.0f
                currentOffset = targetOffset
                applyOffset(true)
            }
            activeSectionIndex = -1
            setCurrentSection(null)
            dragging = false
            updateAnimationState()
            // Posted so the callback and section reset run after the current touch event. They are
            // skipped if a new drag starts first.
            handler.post {
                if (!dragging) {
                    callback.setAnimating(true)
                    sectionListener.onDraggingChanged(this, false, activeSectionIndex)
                }
            }
        }
    }

    fun setFastScrollEnabled(os: Boolean) {
        if (fastScrollEnabled != os) {
            fastScrollEnabled = os
            updateAnimationState()
            view.invalidate()
        }
    }

    fun onSizeChanged(i: Int, i2: Int, i3: Int, i4: Int) {
        // The first size argument is stored as viewHeight and is used as the horizontal extent in
        // applyOffset and computeIndicatorOffset.
        viewHeight = i.toFloat()
        updateSections()
    }

    fun requestRecyclerLayout() {
        recyclerView.requestLayout()
    }

    fun setHandlePosition(i: Int, i2: Int) {
        handle.setPosition(i, i2)
    }

    private fun setCurrentSection(section: ScrollbarSections.Section?) {
        currentSection = section
        handle.currentSection = section?.item
    }

    /** Theme colours: letters in [primaryColor], the handle in [accentColor]. */
    fun setScrollbarColors(primaryColor: Int, accentColor: Int) {
        textPaint.color = primaryColor
        handle.setColor(accentColor)
        view.invalidate()
    }

    companion object
}
