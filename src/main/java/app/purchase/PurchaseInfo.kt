package app.purchase

import com.android.billingclient.api.Purchase

/** The Play purchase a verification or acknowledgement error is about. */
class PurchaseInfo(val purchase: Purchase) {
    override fun toString() = "PurchaseInfo(order=${purchase.orderId}, skus=${purchase.skus})"
}
