package app.purchase

import dralalio.launcher.R

/** The attribute arrays that the launcher's own layouts read from their XML. */
object LayoutStyleables {
    val maxLayoutAttrs: IntArray = R.styleable.MaxLayout

    val elasticDragDismissAttrs: IntArray = R.styleable.ElasticDragDismissFrameLayout
}
