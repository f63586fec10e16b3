package dralalio.launcher

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Runs the main looper [step] at a time until [done] holds, at most [rounds] times, sleeping [pauseMs]
 * between rounds so that the app's work on other threads (database, network, billing) gets real time.
 */
fun idleMainUntil(step: Duration, rounds: Int = 100, pauseMs: Long = 50, done: () -> Boolean): Boolean {
    repeat(rounds) {
        shadowOf(Looper.getMainLooper()).idleFor(step)
        if (done()) return true
        Thread.sleep(pauseMs)
    }
    return done()
}
