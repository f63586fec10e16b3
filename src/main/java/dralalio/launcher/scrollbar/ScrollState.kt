/*
 * Lists three scroll states: idle, blocked scroll and scrolled.
 */
package dralalio.launcher.scrollbar

enum class ScrollState {
    IDLE, BLOCKED_SCROLL, SCROLLED
}
