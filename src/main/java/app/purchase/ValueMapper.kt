package app.purchase

import kotlin.reflect.KProperty

/**
 * Combines KProperty and Callback1. get maps an input of type T to V.
 */
interface ValueMapper<T, V> : KProperty<V>, Callback1<T, V> {

    fun get(input: T): V

}
