/*
 * Launcher event whose handling passes the plug-in result to the given activity through setResult,
 * attaching bundle and blurb as intent extras on success.
 */
package app.purchase

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import dralalio.launcher.ui.HomeActivity

/**
 * Sets a Locale plug-in result from [blurb] and [bundle] when both are present, otherwise cancels.
 */
class LocaleResultAction constructor(private val blurb: String?, private val bundle: Bundle?) : LauncherEvent {

    /**
     * Both fields are null here, so this form always cancels.
     */
    constructor() : this(null, null)

    override fun handle(activity: HomeActivity) = applyResult(activity)

    fun applyResult(activity: Activity) {
        if (blurb != null && bundle != null) {
            val intent = Intent()
            intent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle)
            intent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb)
            // The result reaches the caller only once the activity finishes.
            activity.setResult(Activity.RESULT_OK, intent)
        } else {
            activity.setResult(Activity.RESULT_CANCELED)
        }
    }
}
