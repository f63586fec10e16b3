// Stand-in for the purchase verification (licence) server, which can't be had here: it refuses every
// request, so no purchase gets a signed licence.
package dralalio.launcher.backend

import dralalio.launcher.backend.model.common.PurchaseInfoRequest

object VerificationServer {
    /** A licence signed by the server: [data] and its SHA512withRSA [signature]. */
    class SignedLicence(val data: ByteArray, val signature: ByteArray)

    /** Always refuses. */
    fun verify(request: PurchaseInfoRequest): SignedLicence? = null
}
