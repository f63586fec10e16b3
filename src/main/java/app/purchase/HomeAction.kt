/*
 * Lists the named requests that other parts of the launcher post to the home activity; each
 * constant carries no data of its own.
 */
package app.purchase

/**
 * Actions posted to the home activity through HomeActionDispatcher.
 */
enum class HomeAction {
    OPEN_SETTINGS,
    SCROLL_TO_TOP,
    ENABLE_SEARCH,
    DISABLE_SEARCH,
    REFRESH_PAGES,
    UPDATE_PAGES,
    EDIT_MODE_OFF,
    OBSERVE_WIDGETS,
    RECREATE_HOME_ACTIVITY,
    IMMERSIVE_OFF,
    IMMERSIVE_ON,
    SCROLL_PAGE,
    START_DRAG,
    SET_TITLE,
    TAP_ON_WALLPAPER,
    INSERT_SMART_REPLY,
    SCROLL_TO_ITEM_INFO,
    SCROLL_CANCEL,
    SCROLL_RECYCLER_VIEW_CANCEL,
}
