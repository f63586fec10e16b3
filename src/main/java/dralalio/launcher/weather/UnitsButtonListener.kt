/*
 * Answers a click by asking the weather manager, reached through the binder's dialog action, to
 * show the units chooser.
 */
package dralalio.launcher.weather

import android.view.View

import dralalio.launcher.dialog.ChoiceItem

class UnitsButtonListener(
    private val binder: WeatherViewBinder,
    choiceItem: ChoiceItem
): View.OnClickListener {
    override fun onClick(v: View) {
        binder.dialogAction.manager.showUnitsChooser()
    }
}
