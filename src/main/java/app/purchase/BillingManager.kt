package purchase

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BillingManager {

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

}
