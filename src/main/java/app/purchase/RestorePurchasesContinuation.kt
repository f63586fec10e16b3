package app.purchase

import com.android.billingclient.api.Purchase

internal fun BillingManager.restorePurchasesContinuation(
    purchases: List<Purchase>,
    productEntries: List<ProductEntry>
) {
    // Purchases are offered before the per-entry flag updates.
    channelLazy.value.offerProducts(purchases)
    for (productEntry in productEntries) {
        // clear bit 0x10 and set the four low flag bits
        val flags = (productEntry.flags and 0x10.inv()) or 1 or 2 or 8 or 4
        channelLazy.value.offerProduct(productEntry.orderId, flags)
    }
}
