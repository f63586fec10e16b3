package app.purchase

import com.android.billingclient.api.SkuDetails
import dralalio.launcher.savesystem.RemoteConfigStore
import dralalio.launcher.util.BRException

/** Billing periods of the pro subscription plans. */
enum class BillingPeriod { MONTHLY, YEARLY }

/**
 * State of the pro screen: the pro product's details from the store and the offers shown with it.
 */
class PurchaseController(val billingManager: BillingManager, private val remoteConfig: RemoteConfigStore) {

    enum class PurchaseState {
        SHOW_RESUBSCRIBE, VIEW_SUB_ONLY_YEARLY, VIEW_SUB_MONTHLY_OR_YEARLY, VIEW_BUY_SUB_AND_IAP, VIEW_ALL_PLANS,
        SHOW_PRO_UNLOCKED, WAITING_FOR_CONNECTION, VERIFICATION_RUNNING, VERIFICATION_FAILED,
        BILLING_CLIENT_NOT_READY, BUYING
    }

    /** A product on offer; [sortOrder] is the time the offer ends. */
    class Offer(val details: SkuDetails?, val sortOrder: Long)

    class SkuState(details: List<SkuDetails>, offerEnd: Long) {
        val isSkusLoaded = details.isNotEmpty()
        val proDetails = details.firstOrNull()
        val monthlyDetails = Offer(details.find { it.freeTrialPeriod.isNotEmpty() }, offerEnd)
        val yearlyDetails = Offer(proDetails, offerEnd)
        val isTrialAvailable = monthlyDetails.details != null
    }

    var skuState = SkuState(emptyList(), 0L)
        private set

    val entitlements get() = billingManager.entitlements

    val isEntitled get() = billingManager.proState.isPro

    val isPriceIncreaseNoticeShown get() = remoteConfig.getBoolean("show_price_increase_notice") ?: false

    val isPurchaseButtonElevationAnimated get() = !isEntitled

    val purchaseState
        get() = when {
            isEntitled -> PurchaseState.SHOW_PRO_UNLOCKED
            billingManager.isBusy -> PurchaseState.VERIFICATION_RUNNING
            !skuState.isSkusLoaded -> PurchaseState.BILLING_CLIENT_NOT_READY
            else -> PurchaseState.VIEW_BUY_SUB_AND_IAP
        }

    /** Reads the pro product's details; a store that can't answer leaves them not loaded. */
    suspend fun load() {
        val details = try {
            billingManager.querySkuDetails(listOf(billingManager.proSku), true)
        } catch (e: BRException) {
            emptyList()
        }
        skuState = SkuState(details, remoteConfig.getLong("pro_offer_end_time") ?: 0L)
    }
}
