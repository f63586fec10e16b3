package dralalio.launcher.weather

import android.view.View

import dralalio.launcher.dialog.ConfirmationDialogPresenter

class UnitsButtonListener(
    private val binder: WeatherViewBinder,
    choiceItem: ConfirmationDialogPresenter
): View.OnClickListener {
    override fun onClick(v: View) {
        // The choiceItem passed to the constructor is never read; only the manager toggles units.
        binder.dialogAction.manager.showUnitsChooser()
    }
}
