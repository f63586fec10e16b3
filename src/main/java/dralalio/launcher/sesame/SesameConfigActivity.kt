/*
 * An activity that, on creation, starts the home screen and closes itself without showing any UI.
 */
package dralalio.launcher.sesame

import android.app.Activity
import android.os.Bundle
import dralalio.launcher.util.LauncherUtil

class SesameConfigActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        LauncherUtil.startHomeActivity(this)
        finish()
    }
}
