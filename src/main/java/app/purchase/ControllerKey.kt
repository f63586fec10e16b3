package app.purchase

import android.os.Process
import android.os.UserHandle
import android.service.notification.StatusBarNotification

/**
 * Package + user key of an app: the key of an item's descriptor, of the notifications of one
 * app and of its media sessions. NotificationOwner and AppKey are the same key.
 */
class ControllerKey(packageName: String, user: UserHandle?) {
    var packageName: String = packageName
        private set
    var user: UserHandle? = user
        private set

    /** A key for reuse with [track]. */
    constructor() : this("", Process.myUserHandle())

    val key: String
        get() = "$packageName/${user?.hashCode() ?: 0}"

    /** Points this key at the notification's package and user (reused for lookups). */
    fun track(sbn: StatusBarNotification): ControllerKey {
        packageName = sbn.packageName
        user = sbn.user
        return this
    }

    override fun equals(other: Any?): Boolean =
        this === other || (other is ControllerKey && packageName == other.packageName && user == other.user)

    override fun hashCode(): Int = 31 * packageName.hashCode() + (user?.hashCode() ?: 0)

    override fun toString(): String = "ControllerKey($packageName, $user)"
}

typealias NotificationOwner = ControllerKey

typealias AppKey = ControllerKey
