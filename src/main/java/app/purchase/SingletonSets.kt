/*
 * Returns an immutable one-element set through a static helper that Java can call.
 */
package app.purchase

import java.util.Collections

internal object SingletonSets {
    @JvmStatic
    fun <T> singleton(elem: T): Set<T> {
        return Collections.singleton(elem)
    }
}
