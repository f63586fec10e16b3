package app.purchase

import android.content.Context
import kotlinx.coroutines.CompletableDeferred

/**
 * What the stored purchases entitle to, ready once the billing manager has read them.
 */
class Entitlements(private val context: Context) {
    private val ready = CompletableDeferred<Unit>()

    @Volatile
    private var trial = false

    /** A trial is offered only to a user without any purchase record. */
    fun hasTrial() = trial

    val isReady get() = ready.isCompleted

    suspend fun awaitReady() = ready.await()

    internal fun update(entries: List<ProductEntry>) {
        trial = entries.isEmpty()
        ready.complete(Unit)
    }
}
