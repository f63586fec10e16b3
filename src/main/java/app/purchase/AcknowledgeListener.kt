/*
 * Turns the billing library's acknowledgement callback into a result for a suspended coroutine. It
 * resumes the continuation once, either with success or with a PVException that wraps the
 * purchase.
 */
package app.purchase

import dralalio.launcher.util.BRException
import dralalio.launcher.util.PVException
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.CancellableContinuation

internal class AcknowledgeListener(
    private val continuation: CancellableContinuation<Unit>,
    private val billingManager: BillingManager,
    private val purchase: Purchase
) : AcknowledgePurchaseResponseListener {
    override fun onAcknowledgePurchaseResponse(result: BillingResult?) {
        when (result!!.responseCode) {
            0 -> {
                // Code 0 is the only success path, and it returns early to skip the failure
                // reporting below.
                billingManager.setBusy()
                continuation.resumeWith(Result.success(Unit))
                return
            }

            // Codes 2 and 6 take no extra step. Code -1 also retries the purchase checker, and any
            // other code is logged. All of them then fall through to the failure path.
            2, 6 -> {}
            -1 -> billingManager.purchaseChecker.retry()
            else -> logError(BRException(result))
        }
        val err = BRException(result)
        CrashReporter.report(err, "Acknowledgment failed")

        // The PVException code is 0 when the error is recoverable and 6 otherwise.
        continuation.resumeWith(
            Result.failure(
                PVException(
                    if (err.isRecoverable()) 0 else 6,
                    PurchaseInfo(purchase),
                    BRException(result)
                )
            )
        )
    }
}
