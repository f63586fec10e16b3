/*
 * Maps the current page, and on the home page the kind of entry, to a short string key naming the
 * screen area.
 */
package app.purchase

import dralalio.launcher.core.AppComponent

object ScreenKeyResolver {
    fun getPageKey(component: AppComponent, entry: ExtraEntry): String {
        return when (component.settings.currentPage()) {
            // Only the home page looks at the entry: an OnboardingDialog, or a HomeHsi by its
            // type, gets its own key, and every other entry falls back to home_misc.
            ItemOrigin.HOME -> when (entry) {
                is OnboardingDialog -> "home_tutorial"
                is HomeHsi -> when (entry.type()) {
                    HomeItemType.PINNED -> "home_favorite"
                    HomeItemType.MOST_USED -> "home_prediction"
                    HomeItemType.MUSIC_PLAYER, HomeItemType.MUSIC -> "home_media"
                    HomeItemType.CLOCK -> "home_clock"
                    HomeItemType.MOST_USED_INFO, HomeItemType.INFO -> "home_warning"
                    else -> "home_misc"
                }
                else -> "home_misc"
            }
            ItemOrigin.ALL -> "all"
            ItemOrigin.SEARCH -> "search"
            ItemOrigin.BLACKLIST -> "blacklist"
            else -> "unknown"
        }
    }
}
