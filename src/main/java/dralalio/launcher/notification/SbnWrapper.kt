package dralalio.launcher.notification

import android.graphics.Color
import android.service.notification.StatusBarNotification

/** The parts of a StatusBarNotification that the tiles read. */
class SbnWrapper(val sbn: StatusBarNotification) {
    val packageName: String get() = sbn.packageName
    val user get() = sbn.user
}

/**
 * The reply box's outline colour: the app's own notification colour, else the theme's plain text
 * colour (black with the black theme, grey otherwise).
 */
fun SbnWrapper?.outlineColor(useBlackText: Boolean): Int =
    this?.sbn?.notification?.color?.takeIf { it != 0 } ?: if (useBlackText) Color.BLACK else Color.GRAY
