package app.purchase

import android.graphics.drawable.Drawable
import android.os.UserHandle

/**
 * The data of one launchable app as the model reads it from the package manager: [title] is the
 * item's id, [componentName] the activity's class name, [flags] the application flags.
 */
class InfoSource(
    val title: Int,
    val label: String,
    val user: UserHandle?,
    val icon: Drawable?,
    val spanX: Int,
    val spanY: Int,
    val flags: Int,
    val packageName: String,
    val componentName: String,
    val lastUpdateTime: Long
)
