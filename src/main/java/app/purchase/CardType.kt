/*
 * Defines three card kinds as enum constants: notification, item info and empty state.
 */
package app.purchase

enum class CardType {
    NOTIFICATION, ITEM_INFO, EMPTY_STATE
}
