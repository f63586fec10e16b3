/*
 * Lists seventeen places an item can come from; each constant's ordinal is its declaration
 * position, starting at zero with NONE.
 */
package app.purchase

/**
 * Identifies the origin of an item.
 */

enum class ItemOrigin {
    NONE,
    HOME,
    ALL,
    BLACKLIST,
    SEARCH,
    ADD_TO_FAVORITES,
    BLACKLIST_ADD,
    FAB,
    CUSTOM_ICON,
    CUSTOM_ICON_SEARCH,
    WIDGET_PREVIEW_PRIMARY,
    WIDGET_PREVIEW_SECONDARY,
    SHORTCUT_PREVIEW,
    ADD_ACTIONS,
    MEDIA,
    LEISURE,
    CONTEXTUAL_APP_SELECTION
}
