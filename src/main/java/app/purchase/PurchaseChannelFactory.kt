/*
 * Each call returns a new unbounded channel, so sends to it never suspend.
 */
package app.purchase

import com.android.billingclient.api.BillingResult
import kotlinx.coroutines.channels.Channel

object PurchaseChannelFactory : () -> Channel<BillingResult> {
    override fun invoke(): Channel<BillingResult> =
        Channel(Channel.UNLIMITED)
}
