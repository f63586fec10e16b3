/*
 * Tries to launch the billing flow for the pro SKU from the launcher activity, then opens the pro
 * screen whether or not that flow started.
 */
package app.purchase

import android.view.View
import dralalio.launcher.ui.BaseLauncherActivity
import dralalio.launcher.util.BRException
import java.lang.ref.WeakReference
import kotlinx.coroutines.launch

internal class QuickPurchaseOpener(
    private val billingManager: BillingManager,
    private val viewRef: WeakReference<View>,
    private val loadSource: LoadSource
) : (WeakReference<BaseLauncherActivity>) -> Unit {
    override fun invoke(launcherActivityRef: WeakReference<BaseLauncherActivity>) {
        billingManager.appScope.launch {
            try {
                val skuDetails = billingManager.querySkuDetails(listOf(billingManager.proSku), true)
                // The activity is read only after the query. If it is gone, the coroutine ends
                // without opening the pro screen.
                val activity = launcherActivityRef.get() ?: return@launch
                if (skuDetails.isNotEmpty()) {
                    billingManager.launchBillingFlow(activity, skuDetails.first())
                }
            } catch (e: BRException) {
            }
            // A BRException from the query or the flow is swallowed, so this line still runs.
            billingManager.openProActivity(viewRef.get(), loadSource)
        }
    }
}
