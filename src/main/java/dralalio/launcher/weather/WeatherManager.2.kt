package dralalio.launcher.weather

import android.app.Activity
import android.content.Context
import dralalio.launcher.R
import dralalio.launcher.dialog.LauncherDialog
import com.google.android.material.textfield.TextInputEditText
import extensions.addDebouncedTextWatcher
import extensions.addressLine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WeatherManager(private val context: Context) {

    /**
     * Builds the fixed-location dialog: the user types a place name, the first geocoding match is
     * either saved at once or confirmed in a second dialog.
     */
    private inner class LocationDialogBuilder(
        private val activity: Activity,
    ) : (LauncherDialog.Builder) -> Unit {
        override fun invoke(builder: LauncherDialog.Builder) {
            builder.setMessageRes(R.string.weather_location_fixed)
            // Cancelling reopens the location chooser rather than leaving the setting unchanged.
            builder.setCancelButton { _, _ ->
                chooseFixedLocation(activity)
            }
            builder.setCustomView(R.layout.dialog_content_text_input) { dialog, view ->
                val textInput = view.findViewById<TextInputEditText>(R.id.edit_text)
                dialog.setInputView(textInput)

                // Geocoding runs only after typing pauses, so each keystroke does not trigger a
                // lookup.
                textInput.addDebouncedTextWatcher(2) {
                    val query = textInput.text?.toString().orEmpty()
                    dialog.launch {
                        // The lookup is moved off the dialog's own coroutine context; the error
                        // and dialogs below run back on it.
                        val address = withContext(Dispatchers.XUwDpA9uRUzwMo6krO3P()) {
                            getAddress(query)
                        }

                        // A null result is reported as a network failure, while an empty query or
                        // an empty list both count as no results.
                        textInput.error = when {
                            query.isEmpty() ->
                                dialog.resources.getText(R.string.dialog_weather_location_no_results)

                            address == null ->
                                dialog.resources.getText(R.string.error_no_network)

                            address.isEmpty() ->
                                dialog.resources.getText(R.string.dialog_weather_location_no_results)

                            else -> null
                        }

                        if (!address.isNullOrEmpty()) {
                            val match = address.first()
                            val message = match.addressLine
                            // With no address line to show, the match is saved without asking for
                            // confirmation.
                            if (message.isNullOrEmpty()) {
                                saveAddress(match)
                            } else {
                                launcher.dialogManager.showDialog {
                                    it.setMessageRes(R.string.weather_location_fixed)
                                    it.setMessageText(message)
                                    it.setPositiveButton(R.string.button_okay) { _, _ ->
                                        saveAddress(match)
                                    }
                                    it.setCancelButton { _, _ ->
                                        chooseFixedLocation(activity)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
