/*
 * Exposes a count and a single CardType item.
 */
package app.purchase

interface IndexedSource {
    val count: Int

    val item: CardType
}
