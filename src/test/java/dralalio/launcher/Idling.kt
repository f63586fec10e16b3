package dralalio.launcher

import android.content.Intent
import android.os.Looper
import dralalio.launcher.ui.HomeActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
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

/** Home as the system starts it: the HOME intent, through to resumed. */
fun launchHome(): ActivityController<HomeActivity> =
    Robolectric.buildActivity(HomeActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup()
