package dralalio.launcher.util

import com.android.billingclient.api.BillingResult

/** A billing call that did not answer OK. */
class BRException(val result: BillingResult) : Exception("Billing result ${result.responseCode}: ${result.debugMessage}") {
    /** Disconnects, timeouts and an unavailable service may pass on a later try. */
    fun isRecoverable() = result.responseCode == -1 || result.responseCode == 2 || result.responseCode == -3
}

/** A purchase that could not be verified or acknowledged. */
class PVException(val code: Int, val info: app.purchase.PurchaseInfo, cause: BRException) :
    Exception("Purchase verification failed ($code): $info", cause)

/** A licence signature that could not be checked. */
class SIException(message: String) : Exception(message)
