package dralalio.launcher.scrollbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import dralalio.launcher.R
import dralalio.launcher.util.Edge

/**
 * Holds the list; the FastScroller draws the section letters and icons over it along its end edge
 * and takes the touches that start on that strip (ScrollbarBinder joins them).
 */
class ScrollbarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    var scroller: FastScroller? = null

    /** Colour of the letters drawn over the wallpaper. */
    var textColorOnWallpaper: Int = context.getColor(R.color.on_wallpaper_dark)

    /** Shadow behind the letters; transparent draws none. */
    var textShadowColorOnWallpaper: Int = Color.argb(0x60, 0, 0, 0)

    /** True while the wallpaper behind the list is dark, so section icons are drawn light. */
    var darkWallpaper: Boolean = true

    private val stripWidth = resources.getDimension(R.dimen.scrollbar_width)

    /** A gesture that began on the scrollbar strip goes to the scroller until it ends. */
    private var tracking = false

    /** Heights at the top (status bar) and bottom (gesture bar) where no scrollbar drag starts. */
    private var topOffset = 0
    private var bottomOffset = 0

    fun isDarkWallpaper(): Boolean = darkWallpaper

    fun setOffsets(top: Int, bottom: Int) {
        topOffset = top
        bottomOffset = bottom
    }

    private fun isOnStrip(x: Float, y: Float) = y >= topOffset && y <= height - bottomOffset &&
        if (Edge.START.isRight()) x <= stripWidth else x >= width - stripWidth

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        val scroller = scroller ?: return super.dispatchTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_DOWN) tracking = isOnStrip(event.x, event.y)
        if (!tracking) return super.dispatchTouchEvent(event)
        scroller.onTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            tracking = false
        }
        return true
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        scroller?.onDraw(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        scroller?.onSizeChanged(w, h, oldw, oldh)
    }
}
