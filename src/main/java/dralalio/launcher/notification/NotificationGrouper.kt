package dralalio.launcher.notification

import android.content.Context

/** Finds the people and actions of a conversation; without a conversation service there are none. */
class NotificationGrouper {
    fun findGroupEntries(text: CharSequence, time: Long, context: Context): List<NotificationAction> = emptyList()

    companion object {
        val instance = NotificationGrouper()
    }
}
