package dralalio.launcher.widget

/**
 * Height bounds of a widget preview row in the picker, in px.
 */
class ItemScroller(val maxWidth: Int, val maxHeight: Int)
