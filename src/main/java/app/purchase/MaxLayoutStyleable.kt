package app.purchase

import dralalio.launcher.R

/** The attribute arrays that the launcher's own layouts read from their XML. */
object MaxLayoutStyleable {
    val maxLayoutAttrs: IntArray = R.styleable.MaxLayout

    val R__ElasticDragDismissFrameLayout: IntArray = R.styleable.ElasticDragDismissFrameLayout
}
