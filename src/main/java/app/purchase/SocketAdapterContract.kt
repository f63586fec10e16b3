package app.purchase

import okhttp3.internal.platform.android.DeferredSocketAdapter.Factory as SocketFactoryContract
import okhttp3.internal.platform.android.SocketAdapter as SocketOptionsContract

/**
 * One type that joins both contracts, so an adapter can be passed where either is expected.
 */
open interface SocketAdapterContract : SocketFactoryContract, SocketOptionsContract
