package androidx.lifecycle

import kotlinx.coroutines.CoroutineScope

/**
 * Implementations must supply a coroutine context; the class adds nothing beyond the
 * CoroutineScope contract.
 */
abstract class COvcBaAJAxhcLkMM: CoroutineScope
