package dralalio.launcher.notification

import android.service.notification.StatusBarNotification

/** The parts of a StatusBarNotification that the tiles read. */
class SbnWrapper(val sbn: StatusBarNotification) {
    val packageName: String get() = sbn.packageName
    val user get() = sbn.user
}
