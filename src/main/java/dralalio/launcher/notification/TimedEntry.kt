/*
 * Holds timestamp, duration, title and subtitle, all fixed at zero or null in init.
 */
package dralalio.launcher.notification

class TimedEntry {
    val timestamp: Long
    val subtitle: String?
    val duration: Long
    val title: String?

    init {
        timestamp = 0L
        subtitle = null
        duration = 0L
        title = null
    }
}
