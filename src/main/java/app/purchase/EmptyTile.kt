/*
 * A Section built with ItemOrigin.NONE and an empty Int array; its update, attach and detach
 * callbacks all do nothing, so it reacts to no changes.
 */
package app.purchase

import dralalio.launcher.core.AppComponent

class EmptyTile(appComponent: AppComponent) : Section(
    appComponent,
    ItemOrigin.NONE, emptyArray<Int>()
) {
    override fun onUpdate(
        items: MutableList<out ActionItem>?,
        added: MutableList<out ActionItem>?,
        removed: MutableList<out ActionItem>?
    ) {
    }

    override fun onAttach() {
    }

    override fun onDetach() {
    }
}

/** The workspace's first screen, before home is shown. */
typealias FabActionsScreenStub = EmptyTile
