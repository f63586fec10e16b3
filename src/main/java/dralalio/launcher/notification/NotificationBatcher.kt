package dralalio.launcher.notification

import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import app.purchase.CrashReporter
import app.purchase.FeatureFlags
import app.purchase.clearTimeOfDay
import dralalio.launcher.util.ApiLevels as SdkVersion
import java.util.Calendar

class NotificationBatcher(
        private val listener: NotificationListener
) : SharedPreferences.OnSharedPreferenceChangeListener {
    private var batchStart = 0L
    private var batchEnd = 0L
    /**
     * Reads preferences during construction; applyBatching and preference changes refresh this
     * value later.
     */
    private var batchingEnabled = FeatureFlags.isNotificationBatchingEnabled
            && preferences.getBoolean("dralalio.launcher.key.BATCH_LOW_PRIORITY_NOTIFICATIONS", false)

    private val preferences: SharedPreferences
        get() = listener.preferences

    init {
        preferences.registerOnSharedPreferenceChangeListener(this)
    }

    private fun scheduleBatch(now: Long) {
        // An unexpired window is reused, so repeated calls leave the start and end times and the
        // pending callback unchanged.
        if (batchEnd > now) {
            // Batch still valid
            return
        }

        val calendar = Calendar.getInstance()

        if (FeatureFlags.isFixedScheduleEnabled) {
            // Set batch start for 5s from now
            calendar.add(Calendar.SECOND, 5)
            batchStart = calendar.timeInMillis

            // Set batch end for 10s from batch start
            calendar.add(Calendar.SECOND, 10)
            batchEnd = calendar.timeInMillis
        } else {
            // move to the next day if it's after 7pm already
            if (calendar[Calendar.HOUR_OF_DAY] >= 19) {
                calendar.add(Calendar.DAY_OF_YEAR, 1)
            }
            calendar.clearTimeOfDay()

            // set batch start for 10am
            calendar[Calendar.HOUR_OF_DAY] = 10
            batchStart = calendar.timeInMillis

            // set batch end for 7pm
            calendar[Calendar.HOUR_OF_DAY] = 19
            batchEnd = calendar.timeInMillis
        }

        // re-apply batching once the batch starts
        Handler(Looper.getMainLooper()).postDelayed(
                { applyBatching() },
                batchStart - now
        )
    }

    private fun applyBatching() {
        batchingEnabled = FeatureFlags.isNotificationBatchingEnabled
                && preferences.getBoolean("dralalio.launcher.key.BATCH_LOW_PRIORITY_NOTIFICATIONS", false)

        // Only bother on Oreo
        if (!SdkVersion.isAtLeastOreo) {
            return
        }

        if (batchingEnabled) {
            val now = System.currentTimeMillis()
            scheduleBatch(now)

            // snooze all inline notifications until batch end
            val length = batchEnd - now
            // Nothing is snoozed when the window has already ended.
            if (length > 0) {
                listener.notificationGroups
                        .queues()
                        .forEach { queue ->
                            queue.entries?.forEach { notification ->
                                if (notification.shouldShowInline) {
                                    listener.snoozeNotification(notification.key, length)
                                }
                            }
                        }
            }
        } else {
            // stop snoozing whatever we had set
            listener.snoozedNotifications.forEach {
                // Re-snoozing for 100 ms makes each snoozed notification come back almost at once
                // instead of waiting for the batch end.
                listener.snoozeNotification(it.key, 100)
            }
        }
    }

    fun snoozeIfBatched(notification: NotificationEntry): Boolean {
        if (batchingEnabled && SdkVersion.isAtLeastOreo && notification.shouldShowInline) {
            val now = System.currentTimeMillis()
            scheduleBatch(now)
            // Before the window opens the notification is shown normally; true is returned only
            // inside the window.
            if (now < batchStart) {
                return false // if it isn't in our batching window, don't snooze it
            }

            // A failed snooze is logged, yet the notification is still reported as batched.
            try {
                listener.snoozeNotification(notification.key, batchEnd - now)
            } catch (e: Exception) {
                // log the failure instead of crashing
                CrashReporter.logError(e)
            }

            // it is in our batching window
            return true
        }

        // it can't be batched
        return false
    }

    companion object {}

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        when (key) {
            "dralalio.launcher.key.BATCH_LOW_PRIORITY_NOTIFICATIONS" -> applyBatching()
        }
    }

    fun release() {
        preferences.unregisterOnSharedPreferenceChangeListener(this)
    }
}
