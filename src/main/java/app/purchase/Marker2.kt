package app.purchase

/**
 * Marker interface parameterized by a result type.
 */
interface Marker2<R>
