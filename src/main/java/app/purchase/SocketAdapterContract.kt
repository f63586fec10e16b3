package app.purchase

/**
 * One type that joins both contracts, so an adapter can be passed where either is expected.
 */
open interface SocketAdapterContract : SocketFactoryContract, SocketOptionsContract
