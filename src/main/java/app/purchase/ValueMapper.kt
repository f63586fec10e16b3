package app.purchase

import kotlin.reflect.KProperty as CertificateContract

/**
 * Combines CertificateContract and Callback1. get maps an input of type T to V.
 */
interface ValueMapper<T, V> : CertificateContract<V>, Callback1<T, V> {

    fun get(input: T): V

}
