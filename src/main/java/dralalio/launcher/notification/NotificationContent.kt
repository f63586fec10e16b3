package dralalio.launcher.notification

import android.app.Notification

/** Title, text and sub text of a notification, and its messaging conversation, from its extras. */
class NotificationContent(entry: NotificationEntry) {
    private val extras = entry.extras
    val title: CharSequence? = extras.getCharSequence(Notification.EXTRA_TITLE)
    val text: CharSequence? = extras.getCharSequence(Notification.EXTRA_BIG_TEXT) ?: extras.getCharSequence(Notification.EXTRA_TEXT)
    val subText: CharSequence = extras.getCharSequence(Notification.EXTRA_SUB_TEXT) ?: ""
    val conversationInfo: ConversationInfo? = extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE)
        ?.let { ConversationInfo(it, entry.getWhen()) }

    /** A conversation counts as active for ten minutes after its last message. */
    class ConversationInfo(val title: CharSequence?, private val lastMessage: Long) {
        fun isActiveAt(time: Long): Boolean = time - lastMessage in 0..600_000L
    }
}
