package common

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.core.view.GestureDetectorCompat

/**
 * Gestures on a view (tap, long press, fling) for a [GestureDetector.OnGestureListener].
 */
class GestureHelper(context: Context, listener: GestureDetector.OnGestureListener) {
    private val detector = GestureDetectorCompat(context, listener)

    /** Long presses are reported besides taps when enabled. */
    fun setLongPressEnabled(enabled: Boolean) = detector.setIsLongpressEnabled(enabled)

    fun handleTouch(event: MotionEvent): Boolean = detector.onTouchEvent(event)
}
