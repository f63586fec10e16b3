package dralalio.launcher.widget

/**
 * Height bounds of a widget preview row in the picker, in px.
 */
class ItemScroller(val minHeight: Int, val maxHeight: Int)
