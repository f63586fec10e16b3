// Stand-in for Google Play Billing (com.android.billingclient), which no served package provides:
// the members the app calls. The store answers that nothing is bought and no purchase flow completes;
// its product list is empty. Only a test's own call (BillingClient.addProduct / addPurchase) adds a
// product or a purchase.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingResult(val responseCode: Int, val debugMessage: String = "")

class SkuDetails(val sku: String, val type: String, val price: String, val freeTrialPeriod: String = "")

/**
 * This stub builds a Purchase from plain fields, while the library builds it from the purchase
 * JSON and its signature.
 */
class Purchase(
    val orderId: String,
    val skus: List<String>,
    val purchaseTime: Long,
    val purchaseToken: String,
    val purchaseState: Int,
    val isAutoRenewing: Boolean
) {
    var isAcknowledged = false
        internal set

    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(result: BillingResult?)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(result: BillingResult, details: List<SkuDetails>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(result: BillingResult, purchases: List<Purchase>)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)
    fun onBillingServiceDisconnected()
}

class SkuDetailsParams private constructor(val skus: List<String>, val type: String) {
    class Builder {
        private var skus = emptyList<String>()
        private var type = BillingClient.SkuType.INAPP
        fun setSkusList(skus: List<String>) = apply { this.skus = skus }
        fun setType(type: String) = apply { this.type = type }
        fun build() = SkuDetailsParams(skus, type)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val details: SkuDetails) {
    class Builder {
        private var details: SkuDetails? = null
        fun setSkuDetails(details: SkuDetails) = apply { this.details = details }
        fun build() = BillingFlowParams(details!!)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder {
        private var token = ""
        fun setPurchaseToken(token: String) = apply { this.token = token }
        fun build() = AcknowledgePurchaseParams(token)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
    }

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        /**
         * This stub ignores the call, while the library's build() throws unless pending purchases
         * were enabled.
         */
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener!!)
    }

    var isReady = false
        private set

    private val main = Handler(Looper.getMainLooper())
    private var stateListener: BillingClientStateListener? = null

    /**
     * Setup here always ends with OK on the next main-looper turn, while the library binds to the
     * Play Store service and can report an error.
     */
    fun startConnection(stateListener: BillingClientStateListener) {
        this.stateListener = stateListener
        main.post {
            isReady = true
            clients += this
            stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
        }
    }

    fun endConnection() {
        isReady = false
        clients -= this
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, responseListener: SkuDetailsResponseListener) {
        val found = synchronized(products) { products.filter { it.type == params.type && it.sku in params.skus } }
        main.post { responseListener.onSkuDetailsResponse(result(), found) }
    }

    fun queryPurchasesAsync(skuType: String, responseListener: PurchasesResponseListener) {
        // A disconnected client lists nothing.
        val owned = if (!isReady) emptyList() else synchronized(purchases) { purchases.filter { p -> p.skus.any { typeOf(it) == skuType } } }
        main.post { responseListener.onQueryPurchasesResponse(result(), owned) }
    }

    /** No purchase completes here: the flow ends as cancelled by the user. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!isReady) return BillingResult(BillingResponseCode.SERVICE_DISCONNECTED)
        main.post { listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null) }
        return BillingResult(BillingResponseCode.OK)
    }

    /**
     * This stub acknowledges a known token even while the client is not ready, while the library
     * answers SERVICE_DISCONNECTED then.
     */
    fun acknowledgePurchase(params: AcknowledgePurchaseParams, responseListener: AcknowledgePurchaseResponseListener) {
        val purchase = synchronized(purchases) { purchases.find { it.purchaseToken == params.purchaseToken } }
        purchase?.isAcknowledged = true
        val code = if (purchase == null) BillingResponseCode.ITEM_UNAVAILABLE else BillingResponseCode.OK
        main.post { responseListener.onAcknowledgePurchaseResponse(BillingResult(code)) }
    }

    private fun result() = BillingResult(if (isReady) BillingResponseCode.OK else BillingResponseCode.SERVICE_DISCONNECTED)

    companion object {
        private val products = mutableListOf<SkuDetails>()
        private val purchases = mutableListOf<Purchase>()
        private val clients = mutableListOf<BillingClient>()

        @JvmStatic fun newBuilder(context: Context) = Builder()

        private fun typeOf(sku: String) = synchronized(products) { products.find { it.sku == sku }?.type ?: SkuType.INAPP }

        /** Test's own call: the store offers [details]. */
        fun addProduct(details: SkuDetails) {
            synchronized(products) { products += details }
        }

        /**
         * Test's own call: the store holds [purchase] (in place of an earlier state of the same order)
         * and tells every connected client about it.
         */
        fun addPurchase(purchase: Purchase) {
            synchronized(purchases) { purchases.removeAll { it.orderId == purchase.orderId }; purchases += purchase }
            for (client in clients.toList()) {
                client.listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(purchase))
            }
        }

        /** Test's own call: the store service goes away; each connected client is told it is disconnected. */
        fun disconnect() {
            for (client in clients.toList()) {
                client.endConnection()
                client.stateListener?.onBillingServiceDisconnected()
            }
        }

        /** Test's own call: the store forgets every product and purchase. */
        fun reset() {
            synchronized(products) { products.clear() }
            synchronized(purchases) { purchases.clear() }
        }
    }
}
