/*
 * Wraps a no-argument Kotlin function as a Runnable, visible only within this file.
 */
package dralalio.launcher.stream


private class BoundRunnable(
    private val target: () -> Unit) : Runnable {
  override fun run() = target()
}
