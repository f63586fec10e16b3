package app.purchase

import dralalio.launcher.core.AppComponent

/**
 * Placeholder section with no origin and no ids. Its lifecycle callbacks do nothing.
 */
class EmptyTile(appComponent: AppComponent) : Section(
    appComponent,
    ItemOrigin.NONE, emptyArray<Int>()
) {
    override fun onActivate() {
    }

    override fun onDeactivate() {
    }
}
