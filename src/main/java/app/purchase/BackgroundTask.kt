/*
 * Holds a named task whose delay subclasses supply, and records its queue and last run time, which
 * starts at -1.
 */
package app.purchase

import okhttp3.internal.concurrent.TaskQueue

abstract class BackgroundTask(
  val name: String,
  val persistent: Boolean = true
) {
  abstract fun getDelay(): Long

  var queue: TaskQueue? = null
    set(queue) {
      if (field === queue) {
        return
      }
      // Once a queue is set, assigning any other value, even null, throws IllegalStateException.
      check(this.queue == null) { "task is in multiple queues" }
      field = queue
    }

  var lastRunTime: Long = -1


  override fun toString(): String {
    return name
  }
}
