package common

/**
 * Told by the FastScroller when a scrollbar drag starts (false) and after it ends (true), so the
 * list's own scroll-driven animations pause while the scrollbar moves the list.
 */
interface ScrollCallback {
    fun setAnimating(animating: Boolean)
}
