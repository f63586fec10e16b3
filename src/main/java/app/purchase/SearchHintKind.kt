package app.purchase

/**
 * The second line of a search result: none, the app is hidden, press enter to open it, or it was
 * installed recently.
 */
enum class SearchHintKind {
    SE_HI_NONE,
    SE_HI_HIDDEN,
    SE_HI_OPEN_HOTKEY,
    SE_HI_RECENTLY_INSTALLED,
}
