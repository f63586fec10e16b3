package app.purchase

/** The app's name for AndroidX's ContextCompat (colours, drawables, permissions of a context). */
typealias ContextColors = androidx.core.content.ContextCompat
