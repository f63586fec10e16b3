/*
 * Combines the deferred-adapter factory and socket adapter contracts in one type.
 */
package app.purchase

import okhttp3.internal.platform.android.DeferredSocketAdapter
import okhttp3.internal.platform.android.SocketAdapter

interface SocketAdapterContract : DeferredSocketAdapter.Factory, SocketAdapter
