/*
 * Bundles an optional header image with whether it blends into the background.
 */
package app.purchase

data class FabState(val image: HeaderItem?, val blendInWithBackground: Boolean)
