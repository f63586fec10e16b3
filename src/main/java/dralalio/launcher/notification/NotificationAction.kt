package dralalio.launcher.notification

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.app.RemoteActionCompat

/**
 * Information about a notification action.
 *
 * @property action notification action
 * @property label label for the action button
 * @property icon icon of the action button, if present
 */
class NotificationAction private constructor(
    val action: Notification.Action?,
    val label: CharSequence?,
    val icon: Drawable?,
    val pendingIntent: PendingIntent?
){
    /** The action this one stands for (a reply chip matches its reply action by it). */
    val sourceAction: NotificationAction get() = this

    companion object {
        /**
         * The icon drawable is loaded right away, and is null when the action has no icon.
         */
        fun fromNotificationAction(action: Notification.Action, context: Context) = NotificationAction(
            action = action,
            label = action.title,
            icon = action.getIcon()?.loadDrawable(context),
            pendingIntent = action.actionIntent
        )
        /**
         * Returns null rather than an action when the title is null, so every result has a
         * non-null label.
         */
        fun fromActionWithoutIcon(action: Notification.Action) = action.title?.let {
            NotificationAction(action, it, null, action.actionIntent)
        }

        fun fromRemoteAction(action: RemoteActionCompat, context: Context) = NotificationAction(
            action = null,
            label = action.title,
            icon = try {
                // A missing icon surfaces as NullPointerException here, which is caught and stored
                // as no icon.
                action.icon.loadDrawable(context)
            } catch (e: NullPointerException) {
                null
            },
            pendingIntent = action.actionIntent
        )
    }
}
