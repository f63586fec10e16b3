/*
 * Answers a click by asking the weather manager, reached through the binder, to show the location
 * chooser.
 */
package dralalio.launcher.weather

import android.view.View

class LocationButtonListener(private val binder: WeatherViewBinder): View.OnClickListener {
    override fun onClick(v: View) {
        binder.dialogAction.manager.showLocationChooser()
    }
}
