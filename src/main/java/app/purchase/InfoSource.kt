package app.purchase

import android.graphics.drawable.Drawable
import android.os.UserHandle

/**
 * The data of one launchable app as the model reads it from the package manager: [id] is the
 * item's id, [className] the activity's class name, [flags] the application flags.
 */
class InfoSource(
    val id: Int,
    val label: String,
    val user: UserHandle?,
    val icon: Drawable?,
    val spanX: Int,
    val spanY: Int,
    val flags: Int,
    val packageName: String,
    val className: String,
    val lastUpdateTime: Long
)
