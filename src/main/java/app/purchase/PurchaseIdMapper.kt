/*
 * Maps each ProductEntry to its key as a CharSequence.
 */
package app.purchase

object PurchaseIdMapper : (ProductEntry) -> CharSequence {
    override fun invoke(productEntry: ProductEntry): CharSequence {
        return productEntry.key
    }
}
