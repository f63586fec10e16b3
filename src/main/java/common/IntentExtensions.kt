package common

import android.content.Intent
import android.graphics.Rect
import android.view.View

/**
 * Starts in a task of its own; without the animation the window appears at once.
 */
fun Intent.withNewTaskFlags(showAnimation: Boolean = true): Intent {
    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    if (!showAnimation) addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
    return this
}

/** The view's bounds on the screen. */
val View.screenBounds: Rect
    get() {
        val location = IntArray(2)
        getLocationOnScreen(location)
        return Rect(location[0], location[1], location[0] + width, location[1] + height)
    }
