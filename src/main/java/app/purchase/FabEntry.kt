/*
 * Turns a FAB action number into an item that can be launched. The constructor stores it as
 * ItemRequest(action, TYPE) under the launcher's own package and user, and init binds its label
 * from the matching string. createIcon and onOpen then branch on the same number, so the label,
 * the icon and the behaviour stay in step. Any number other than 0 to 2 falls through to the
 * notification panel in every branch.
 */
package app.purchase

import android.app.SearchManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Process
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.scrollbar.NoneItem
import dralalio.launcher.util.LauncherUtil

/**
 * One of the launcher's own FAB actions (the fixed entries of the FAB action picker): 0 web
 * search, 1 the search screen, 2 all apps, 3 the notification panel. Stored like any item as
 * ItemRequest(action, TYPE).
 */
class FabEntry(launcher: LauncherComponent, private val action: Int) : ActionItem(
    launcher,
    ControllerKey(launcher.context.packageName, Process.myUserHandle()),
    ItemRequest(action, TYPE)
) {
    init {
        val label = context.getString(when (action) {
            0 -> R.string.fab_action_web_search
            1 -> R.string.fab_action_search
            2 -> R.string.fab_action_all_apps
            else -> R.string.fab_action_notifications
        })
        bindData(action, label, label, null, action, NoneItem(), 1, 1)
    }

    fun iconResource(): Int = when (action) {
        // Web search and the search screen share one icon; an unknown action, e.g. 5, gets the
        // notifications icon.
        0, 1 -> R.drawable.ic_search_24dp
        2 -> R.drawable.ic_apps_24dp
        else -> R.drawable.ic_notifications_24dp
    }

    override fun createIcon(): Drawable? = context.getDrawable(iconResource())

    override fun onOpen(appComponent: AppComponent, view: View?, extraEntry: ExtraEntry?, options: Bundle?) {
        when (action) {
            // Starts web search with an empty query. NEW_TASK lets the start work from a context
            // that is not an activity. If no app handles the intent, the user is shown a message
            // instead of the launcher crashing.
            0 -> try {
                context.startActivity(Intent(Intent.ACTION_WEB_SEARCH)
                    .putExtra(SearchManager.QUERY, "")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), options)
            } catch (e: ActivityNotFoundException) {
                CrashReporter.showAppUnavailable(context)
            }
            1 -> appComponent.settings.showSearch()
            2 -> appComponent.settings.showAllApps()
            else -> LauncherUtil.expandNotifications(context)
        }
    }

    companion object {
        /**
         * Item type stored beside the action number in ItemRequest.
         */
        const val TYPE = 6
    }
}

/** The launcher's own action [action] as an item (see FabEntry). */
fun ActionItem(launcher: LauncherComponent, action: Int): ActionItem = FabEntry(launcher, action)
