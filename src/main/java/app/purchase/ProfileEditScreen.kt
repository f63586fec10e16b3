package app.purchase

import dralalio.launcher.core.AppComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Picks the apps of a contextual profile; leaving it saves them and hands the profile back to the
 * automation app.
 */
class ProfileEditScreen(
    core: AppComponent,
    private val profile: ContextualProfile,
    private val state: State
) : SelectableItemsScreen(core, ItemOrigin.CONTEXTUAL_APP_SELECTION, state.components, reorderable = false) {

    /** The plug-in action (enable or disable) and the profile's apps. */
    class State(val enable: Boolean, val components: List<ItemInfo>)

    override fun onSelectionChanged(selected: List<ItemInfo>) {}

    override fun onBackPressed(): Boolean {
        val selected = selectedItems.toList()
        val tasker = appComponent().profileManager
        appComponent().launch(Dispatchers.IO) {
            tasker.saveProfileComponents(profile, selected)
            tasker.sendResult(profile, state.enable)
        }
        return true
    }
}
