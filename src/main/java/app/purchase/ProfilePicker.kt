package app.purchase

import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.dialog.SelectionSheetModel

/**
 * The stored contextual profiles an automation app can enable or disable, plus "new profile".
 */
object ProfilePicker {
    sealed class Entry

    class ProfileEntry(val label: String, val profile: ContextualProfile) : Entry()

    object NewProfileEntry : Entry()

    /** Shows the entries; a profile goes back to the automation app, "new profile" opens the editor. */
    class Dialog(core: AppComponent, enable: Boolean, entries: List<Entry>) {
        init {
            val tasker = core.profileManager
            core.dialogManager.replaceDialog(SelectionSheetModel<Int>(core) {
                setTitle(if (enable) R.string.tasker_pick_profile_enable else R.string.tasker_pick_profile_disable)
                entries.forEachIndexed { i, entry ->
                    when (entry) {
                        is ProfileEntry -> addRadioButton(i, title = entry.label)
                        NewProfileEntry -> addRadioButton(i, R.string.tasker_new_profile)
                    }
                }
                // A tap picks and closes the sheet; leaving it with nothing picked reports nothing.
                showSheet(endBookmarkSection = true) { i ->
                    when (val entry = entries[i]) {
                        is ProfileEntry -> tasker.sendResult(entry.profile, enable)
                        NewProfileEntry -> tasker.editNewProfile(enable)
                    }
                }
            })
        }
    }
}
