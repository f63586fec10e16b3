package app.purchase

import android.content.Context
import android.content.SharedPreferences
import android.view.WindowInsets

/**
 * Layout metrics of the launcher window: system bar insets, density, root, toolbar and icon
 * sizes, and the scrollbar track they leave. Attached views hear when they change.
 */
class ScrollPreferences(context: Context, private val preferences: SharedPreferences) {

    interface ViewCallback {
        fun onLayoutChanged(sv: ScrollPreferences)
    }

    private val callbacks = ArrayList<ViewCallback>()

    val density: Float = context.resources.displayMetrics.density

    var statusBarHeight = 0
        private set
    var navBarHeight = 0
        private set
    private var rootHeight = 0

    /** Height of the search toolbar: the Material toolbar's 56dp. */
    val toolbarHeight: Int get() = (56 * density).toInt()

    /** One icon row: 48dp, 4dp more per step of the icon size setting (-1..6). */
    val iconSize: Int
        get() = ((48 + 4 * preferences.getInt("dralalio.launcher.key.ICON_SIZE_TYPE", 0)) * density).toInt()

    /** The insets may take at most an eighth of the window each; no cap before the first layout. */
    val maxTopInset: Int get() = if (rootHeight == 0) Int.MAX_VALUE else rootHeight / 8
    val maxBottomInset: Int get() = maxTopInset

    /** Height of one letter of the scrollbar. */
    private val letterHeight: Float get() = 24 * density

    fun attach(callback: ViewCallback, waitForLayout: Boolean) {
        if (callback in callbacks) return
        callbacks += callback
        // A view attached after the first layout gets the current metrics at once.
        if (!waitForLayout || rootHeight > 0) callback.onLayoutChanged(this)
    }

    fun detach(callback: ViewCallback) {
        callbacks -= callback
    }

    /** Returns true when the system bar heights changed. */
    fun updateInsets(insets: WindowInsets): Boolean {
        val top = insets.systemWindowInsetTop
        val bottom = insets.systemWindowInsetBottom
        if (top == statusBarHeight && bottom == navBarHeight) return false
        statusBarHeight = top
        navBarHeight = bottom
        notifyChanged()
        return true
    }

    fun setRootHeight(height: Int) {
        if (height == rootHeight) return
        rootHeight = height
        notifyChanged()
    }

    fun getTrackStart(): Float = (statusBarHeight + toolbarHeight).toFloat()

    fun getTrackEnd(): Float = (rootHeight - navBarHeight).toFloat()

    fun computeSectionSize(count: Int): Float =
        minOf(count * letterHeight, getTrackEnd() - getTrackStart()).coerceAtLeast(0f)

    /** The resting top of the letter column: centred on the track. */
    fun computeViewHeight(trackStart: Int, trackEnd: Int, sectionSize: Int): Float =
        trackStart + (trackEnd - trackStart - sectionSize) / 2f

    private fun notifyChanged() {
        for (callback in ArrayList(callbacks)) callback.onLayoutChanged(this)
    }
}
