package app.purchase

/**
 * A purchase record as the billing lists compare them: one key per order and product.
 */
interface DiffItem {
    val orderId: String
    val sku: String
    val purchaseTime: Long
    val purchaseToken: String
    val isValid: Boolean

    val key: String get() = "$orderId--$sku"
}
