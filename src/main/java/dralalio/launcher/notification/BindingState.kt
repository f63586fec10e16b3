package dralalio.launcher.notification

import android.app.Notification
import android.app.RemoteInput
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import java.util.concurrent.atomic.AtomicBoolean

/** What a notification tile binds, prepared off the main thread from the entry. */
class BindingState(entry: NotificationEntry) {
    val key: NotificationKey? = NotificationKey(entry.getKey(), entry)
    private val context = entry.context
    private val notification = entry.notification
    val title: CharSequence? = entry.contentHolder.title
    val text: CharSequence = entry.contentHolder.text ?: ""
    val icon: Drawable? = notification.smallIcon?.loadDrawable(context)
    val largeIcon: Drawable? = entry.largeIconDrawable
    val bigPicture: Drawable? = (notification.extras.getParcelable(Notification.EXTRA_PICTURE) as? android.graphics.Bitmap)
        ?.let { android.graphics.drawable.BitmapDrawable(context.resources, it) }
    val actions: List<NotificationAction> = (notification.actions ?: emptyArray()).map {
        NotificationAction.fromNotificationAction(it, context)
    } + entry.people
    /** The first action that takes a free-text reply, with the app's or the system's suggested replies. */
    val replyAction: ReplyAction? = actions.firstOrNull { a -> a.action?.remoteInputs?.any { it.allowFreeFormInput } == true }
        ?.let { ReplyAction(it, (it.action!!.remoteInputs.firstOrNull()?.choices?.toList() ?: emptyList()) + entry.ranking.smartReplies) }
    var textColor: Int = Color.BLACK
    val defaultTint: ColorStateList = ColorStateList.valueOf(Color.GRAY)
    var iconTint: ColorStateList = defaultTint
    var iconColor: Int = 0
    var darkMode: Boolean? = null
    val chipBackgroundColor: ColorStateList get() = ColorStateList.valueOf(Color.argb(31, Color.red(textColor), Color.green(textColor), Color.blue(textColor)))
    val claimed = AtomicBoolean(false)

    /** A reply action and the choices shown as chips. */
    class ReplyAction(val sourceAction: NotificationAction, val choices: List<CharSequence>) {
        val remoteInput: RemoteInput? get() = sourceAction.action?.remoteInputs?.firstOrNull { it.allowFreeFormInput }
    }
}

/**
 * The key of a notification, as the actions popup selects it; the selected notification is the
 * one the reply box answers (ReplyableNotification).
 */
class NotificationKey(val key: String, private val entry: NotificationEntry? = null) {
    val sbnInfo: SbnWrapper? get() = entry?.sbnInfo

    /** The notification's reply action, if it takes a free-text reply. */
    fun getAction(): Notification.Action? = entry?.getOrCreateState()?.replyAction?.sourceAction?.action

    fun sendReply(core: dralalio.launcher.core.AppComponent, text: CharSequence): Boolean {
        val reply = entry?.getOrCreateState()?.replyAction ?: return false
        return core.session.sendReply(reply, text)
    }

    override fun equals(other: Any?): Boolean = this === other || (other is NotificationKey && key == other.key)

    override fun hashCode(): Int = key.hashCode()
}

typealias ReplyableNotification = NotificationKey

/** The notification the actions popup shows and replies to, by its key. */
typealias Notification = NotificationKey
