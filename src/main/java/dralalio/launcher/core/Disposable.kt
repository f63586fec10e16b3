/*
 * Contract for objects that release their resources through one dispose call.
 */
package dralalio.launcher.core

interface Disposable {
    fun dispose()
}
