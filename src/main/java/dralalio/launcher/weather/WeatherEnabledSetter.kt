package dralalio.launcher.weather

import dralalio.launcher.dialog.ChoiceItem

class WeatherEnabledSetter(
    private val dialogAction: WeatherPrefDialogAction
): (ChoiceItem, Boolean) -> Unit {
    override fun invoke(choiceItem: ChoiceItem, enabled: Boolean) {
        // apply() writes asynchronously, so the flag may not be on disk when showLocationChooser runs.
        val editor = dialogAction.manager.preferences.edit()
        editor.putBoolean("dralalio.launcher.key.WEATHER_ENABLED", enabled)
        editor.apply()
        // Disabling only stores the flag; enabling also asks for a location when none is saved
        // yet.
        if (enabled) {
            if (!dialogAction.manager.hasSavedLocation()) {
                dialogAction.manager.showLocationChooser()
            }
        }
    }
}
