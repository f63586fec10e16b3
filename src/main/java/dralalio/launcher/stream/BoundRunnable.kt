package dralalio.launcher.stream

import app.purchase.Function0

/**
 * Adapts a Function0 so it can be passed wherever a Runnable is expected.
 */
private class BoundRunnable(
    private val target: Function0<Unit>) : Runnable {
  override fun run() = target()
}
