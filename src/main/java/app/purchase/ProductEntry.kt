/*
 * Stores one purchase as a Room entity and reads its state from the bits of flags. Appending the
 * flags to the DiffItem key means any change in the flags gives a new key.
 */
package app.purchase

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
class ProductEntry(
        @PrimaryKey
        override val orderId: String,
        override val sku: String,
        override val purchaseTime: Long,
        override val purchaseToken: String,
        val jwt: String?,
        val flags: Int
) : DiffItem {

    /**
     * For example, flags 3 gives the parent key followed by "--F3".
     */
    override val key get() = super.key + "--F$flags"

    val isPending get() = flags and 0x10 > 0

    val isAcknowledged get() = flags and 0x20 > 0

    val isTestSku get() = sku.contains("test")

    val isBought get() = flags and 1 > 0

    override val isValid get() = flags and 2 > 0

    val isAutoRenewing get() = flags and 8 > 0

    /**
     * For example, flags 0x23 means bought, valid and acknowledged, so the purchase is entitled.
     */
    val isEntitled get() = isBought && !isPending && isValid && !isRevoked

    /**
     * A SKU containing "test" counts as revoked whatever the flags, so it is never entitled.
     */
    val isRevoked get() = flags and 0x80 > 0 || isTestSku

    override fun toString() = "PE(sku='$sku', jwtNotNull=${jwt != null}, flags=$flags)"

}
