package app.purchase

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import dralalio.launcher.R
import dralalio.launcher.backend.model.common.PurchaseInfoRequest
import dralalio.launcher.backend.VerificationServer
import dralalio.launcher.core.Disposable
import dralalio.launcher.core.ExtendedLauncherComponent
import dralalio.launcher.core.SettingsSnapshot
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.ui.BaseLauncherActivity
import dralalio.launcher.util.BRException
import dralalio.launcher.util.PVException
import java.lang.ref.WeakReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Google Play billing, the stored purchase records (ProductEntry through the records DAO) and the pro
 * state every screen reads.
 */
class BillingManager(
    private val launcher: ExtendedLauncherComponent,
    snapshot: SettingsSnapshot
) : PurchasesUpdatedListener, BillingClientStateListener, Disposable {

    /** Told whenever the purchases or the pro state change. */
    interface PurchaseListener {
        fun onPurchaseChanged(update: PurchaseUpdate)
    }

    interface BillingReadyListener : PurchaseListener

    class PurchaseUpdate(val isPro: Boolean, val entries: List<ProductEntry>)

    class ProState {
        @Volatile
        var isPro = false
            internal set
    }

    /** Texts and action of a "buy pro" button in a dialog. */
    class PurchaseButton(val title: CharSequence, val message: CharSequence, val action: (View) -> Unit)

    inner class PurchaseChecker {
        /** Reconnects to the billing service after it disconnected. */
        fun retry() {
            if (!client.isReady) client.startConnection(this@BillingManager)
        }
    }

    /** Writes Play purchases into the purchase records. */
    inner class PurchaseChannel {
        fun offerProducts(purchases: List<Purchase>) {
            saveEntries(purchases.map { it.toEntry(entryFor(it.orderId)) })
        }

        fun offerProduct(orderId: String, flags: Int) {
            val entry = entryFor(orderId) ?: return
            saveEntries(listOf(ProductEntry(entry.orderId, entry.sku, entry.purchaseTime, entry.purchaseToken, entry.jwt, flags)))
        }

        /** Offers the store's purchases again and marks them restored. */
        suspend fun restorePurchases() {
            // A pending purchase is not paid yet: it stays locked until the store reports it purchased.
            val purchases = queryPurchases().filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
            restorePurchasesContinuation(purchases, purchases.mapNotNull { entryFor(it.orderId) ?: it.toEntry(null) })
        }
    }

    private val context: Context = launcher.context
    private val client = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build()
    private val listeners = mutableListOf<PurchaseListener>()
    private val proFeatures = mutableListOf<app.purchase.BillingReadyListener>()
    private val purchaseSource get() = channelLazy.value
    private val connected = CompletableDeferred<Unit>()

    @Volatile
    private var entries: List<ProductEntry> = emptyList()
    private val storePurchases = java.util.concurrent.ConcurrentHashMap<String, Purchase>()

    val appScope: CoroutineScope = launcher
    val proSku = PRO_SKU
    val proState = ProState()
    val entitlements get() = launcher.entitlements
    val purchaseChecker = PurchaseChecker()
    val channelLazy = lazy { PurchaseChannel() }

    /** Set while a purchase is being acknowledged or verified. */
    var isBusy = false
        private set

    init {
        launcher.addListener(this)
        appScope.launch {
            entries = withContext(Dispatchers.IO) { launcher.database.recordDao.items }
            updateProState()
            client.startConnection(this@BillingManager)
        }
    }

    fun isPurchased(productId: Long): Boolean = proState.isPro

    fun startPurchase(productId: Long) = openProActivity(null, LoadSource.UNKNOWN)

    /** Buys pro straight from [view]'s activity when it is one of the launcher's, else opens the pro screen. */
    fun startPurchase(view: View?, source: LoadSource) {
        val activity = view?.context as? BaseLauncherActivity ?: return openProActivity(view, source)
        QuickPurchaseOpener(this, WeakReference(view), source).invoke(WeakReference(activity))
    }

    fun addListener(listener: PurchaseListener) {
        listeners += listener
    }

    fun removeListener(listener: PurchaseListener) {
        listeners -= listener
    }

    /** Registers a pro feature's onboarding page provider, told when the pro state changes; [notifyNow] tells it at once. */
    fun addListener(provider: app.purchase.BillingReadyListener, notifyNow: Boolean) {
        if (provider !in proFeatures) proFeatures += provider
        if (notifyNow) provider.onEventTick()
    }

    /** Reads the store's purchases again and compares them with the records. */
    fun refresh() {
        if (!client.isReady) {
            purchaseChecker.retry()
            return
        }
        appScope.launch { compareWithDatabaseAndVerifyIfNeeded(storeState(queryPurchases())) }
    }

    /** The restore button: offers the store's purchases again and marks them restored. */
    fun restorePurchases() {
        appScope.launch { restorePurchasesSuspend() }
    }

    fun setBusy() {
        isBusy = true
    }

    suspend fun querySkuDetails(skus: List<String>, inApp: Boolean): List<SkuDetails> {
        // The store answers only once connected; one that doesn't connect in time fails as disconnected.
        withTimeoutOrNull(CONNECT_TIMEOUT) { connected.await() }
        return suspendCancellableCoroutine { cont ->
            val params = SkuDetailsParams.newBuilder().setSkusList(skus)
                .setType(if (inApp) BillingClient.SkuType.INAPP else BillingClient.SkuType.SUBS).build()
            client.querySkuDetailsAsync(params) { result, details ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) cont.resume(details.orEmpty())
                else cont.resumeWithException(BRException(result))
            }
        }
    }

    fun launchBillingFlow(activity: Activity, details: SkuDetails) {
        val result = client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details).build())
        if (result.responseCode != BillingClient.BillingResponseCode.OK) throw BRException(result)
    }

    fun openProActivity(view: View?, source: LoadSource) {
        val intent = Intent(view?.context ?: context, PurchaseProActivity::class.java)
            .putExtra(PurchaseProActivity.EXTRA_SOURCE, source.name)
        if (view == null || view.context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        (view?.context ?: context).startActivity(intent)
    }

    fun createPurchaseButton(displayContent: Boolean, source: LoadSource): PurchaseButton {
        val title = if (displayContent) context.getString(R.string.purchase_pro_button_unlock_feature)
        else context.getString(R.string.purchase_pro_button_get)
        return PurchaseButton(title, context.getString(R.string.button_not_now)) { openProActivity(it, source) }
    }

    override fun onBillingSetupFinished(result: BillingResult) {
        if (result.responseCode != BillingClient.BillingResponseCode.OK) return
        connected.complete(Unit)
        refresh()
    }

    /** The store connection was lost: connect again, so that later refreshes and restores reach it. */
    override fun onBillingServiceDisconnected() = purchaseChecker.retry()

    /** The component is going: the store connection ends with it. */
    override fun dispose() = client.endConnection()

    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        // A cancelled or failed flow leaves the records as they are.
        if (result.responseCode != BillingClient.BillingResponseCode.OK || purchases == null) return
        appScope.launch {
            val updated = storeState(purchases)
            compareWithDatabaseAndVerifyIfNeeded(updated)
            for (entry in updated) {
                try {
                    compareWithDatabaseSuspend(entry)
                } catch (e: PVException) {
                    CrashReporter.report(e)
                }
            }
        }
    }

    /**
     * Проверяет покупки в фоне и запускает верификацию,
     * если проверка вернула true.
     */
    private suspend fun compareWithDatabaseAndVerifyIfNeeded(purchases: List<ProductEntry>) {
        // checkPurchases runs on Dispatchers.Default; the caller suspends until it returns.
        val serverUpdatesReceived = withContext(Dispatchers.Default) {
            checkPurchases(purchases)
        }

        // startVerification runs back on the caller's dispatcher, and only when checkPurchases
        // returned true.
        if (serverUpdatesReceived) {
            startVerification()
        }
    }

    private suspend fun restorePurchasesSuspend() {
        // Restoring runs on Dispatchers.Default; the function returns only after restorePurchases
        // finishes.
        withContext(Dispatchers.Default) {
            purchaseSource.restorePurchases()
        }
    }

    private suspend fun compareWithDatabaseSuspend(purchase: ProductEntry) {
        acknowledgeIfNeeded(purchase)
    }

    /** Stores the store's view of [purchases]; true when a bought entry still lacks verification. */
    private fun checkPurchases(purchases: List<ProductEntry>): Boolean {
        saveEntries(purchases)
        return entries.any { it.isBought && !it.isPending && !it.isValid }
    }

    /**
     * Asks the verification server for a signed licence of each unverified purchase and checks its
     * signature with the licence key; a refusal or a bad signature leaves the entry unverified.
     */
    private suspend fun startVerification() {
        isBusy = true
        for (entry in entries.filter { it.isBought && !it.isPending && !it.isValid }) {
            val licence = withContext(Dispatchers.IO) {
                VerificationServer.verify(PurchaseInfoRequest(entry.sku, entry.purchaseToken))
            } ?: continue
            val verified = try {
                val key = PurchaseJob.createKeyPairInfo(context, launcher.preferences)
                PurchaseJob.verify(key.publicKey, licence.data, licence.signature)
            } catch (e: Exception) {
                CrashReporter.report(e, "Licence verification failed")
                false
            }
            if (verified) {
                saveEntries(listOf(ProductEntry(entry.orderId, entry.sku, entry.purchaseTime, entry.purchaseToken,
                    String(licence.data), entry.flags or 2)))
            }
        }
        isBusy = false
    }

    /** Acknowledges a bought purchase with the store (unacknowledged ones are refunded), then records it. */
    private suspend fun acknowledgeIfNeeded(entry: ProductEntry) {
        if (entry.isAcknowledged || !entry.isBought || entry.isPending) return
        acknowledge(storePurchases[entry.orderId] ?: return)
        saveEntries(listOf(ProductEntry(entry.orderId, entry.sku, entry.purchaseTime, entry.purchaseToken, entry.jwt, entry.flags or 0x20)))
    }

    private suspend fun acknowledge(purchase: Purchase) = suspendCancellableCoroutine<Unit> { cont ->
        val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        client.acknowledgePurchase(params, AcknowledgeListener(cont, this, purchase))
    }

    private suspend fun queryPurchases(): List<Purchase> {
        // As for the products: a restore asked for before the store connected waits for it.
        withTimeoutOrNull(CONNECT_TIMEOUT) { connected.await() }
        return suspendCancellableCoroutine { cont ->
            client.queryPurchasesAsync(BillingClient.SkuType.INAPP) { _, purchases -> cont.resume(purchases) }
        }
    }

    private fun entryFor(orderId: String) = entries.find { it.orderId == orderId }

    /** Keeps the store's [purchases] for acknowledging and gives their records' new state. */
    private fun storeState(purchases: List<Purchase>): List<ProductEntry> {
        purchases.forEach { storePurchases[it.orderId] = it }
        return purchases.map { it.toEntry(entryFor(it.orderId)) }
    }

    /** Play's state of a purchase, keeping the verification ([jwt], valid flag) of its record. */
    private fun Purchase.toEntry(stored: ProductEntry?): ProductEntry {
        var flags = (stored?.flags ?: 0) and (2 or 0x20 or 0x80)
        if (purchaseState == Purchase.PurchaseState.PURCHASED) flags = flags or 1
        if (purchaseState == Purchase.PurchaseState.PENDING) flags = flags or 0x10
        if (isAutoRenewing) flags = flags or 8
        if (isAcknowledged) flags = flags or 0x20
        return ProductEntry(orderId, skus.first(), purchaseTime, purchaseToken, stored?.jwt, flags)
    }

    private fun saveEntries(updates: List<ProductEntry>) {
        if (updates.isEmpty()) return
        val changed = synchronized(this) {
            // An update worked out before its record was verified, acknowledged or revoked keeps that.
            val merged = updates.map { new -> entryFor(new.orderId)?.let { new.keeping(it) } ?: new }
            entries = entries.filter { old -> merged.none { it.orderId == old.orderId } } + merged
            merged
        }
        launcher.launch {
            withContext(Dispatchers.IO) { launcher.database.recordDao.saveItems(changed) }
            updateProState()
        }
    }

    /** The verification ([jwt], valid flag), acknowledgement and revocation of [stored] stay. */
    private fun ProductEntry.keeping(stored: ProductEntry) = ProductEntry(orderId, sku, purchaseTime, purchaseToken,
        jwt ?: stored.jwt, flags or (stored.flags and (2 or 0x20 or 0x80)))

    private fun updateProState() {
        val wasPro = proState.isPro
        proState.isPro = entries.any { it.isEntitled }
        isBusy = false
        entitlements.update(entries)
        val update = PurchaseUpdate(proState.isPro, entries)
        listeners.toList().forEach { it.onPurchaseChanged(update) }
        if (wasPro != proState.isPro) proFeatures.toList().forEach { it.onEventTick() }
    }

    companion object {
        const val PRO_SKU = "pro_lifetime"
        private const val CONNECT_TIMEOUT = 10_000L
    }
}
