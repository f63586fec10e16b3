package app.purchase

import dralalio.launcher.core.LauncherComponent

/**
 * Every launchable app of the model that no other home feed holds; built from the model, never
 * saved.
 */
class AppListFeed(manager: FeedManager, private val repository: LauncherModel, launcher: LauncherComponent) :
    FeedData(manager, launcher, APP_LIST_ID, 0, repository.items) {

    override fun shouldSave(): Boolean = false

    /** Takes the model's current apps. */
    fun reload() {
        assignItems(repository.items)
    }

    companion object {
        const val APP_LIST_ID = 3
    }
}
