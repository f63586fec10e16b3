/*
 * Holds a product sku and its purchase token as a serializable payload.
 */
package dralalio.launcher.backend.model.common

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseInfoRequest(
    val sku: String,
    val purchaseToken: String
)
