package dralalio.launcher.util

import android.content.Context

/**
 * What the home FAB does while its features are switched off (FeatureFlags.isFabActionsEnabled): its tap,
 * fling and long press each bring the home activity to the front.
 */
object FeatureNotice {
    fun startHomeActivity(context: Context) = LauncherUtil.startHomeActivity(context)

    fun startHomeActivityFrom(context: Context) = startHomeActivity(context)

    fun startHomeActivityForMenu(context: Context) = startHomeActivity(context)
}
