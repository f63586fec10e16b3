/*
 * Five fixed constants that name kinds of detail view entries.
 */
package app.purchase

enum class DetailViewType {
    DVT_SWITCH, DVT_MORE, DVT_DEFAULT, DVT_DIVIDER, DVT_SECONDARY_TEXT
}
