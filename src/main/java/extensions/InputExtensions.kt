package extensions

import android.location.Address
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

val Address.addressLine: String?
    get() = if (maxAddressLineIndex >= 0) getAddressLine(0) else null

/** Runs the action once typing has paused for [halfSeconds] half-seconds. */
fun EditText.addDebouncedTextWatcher(halfSeconds: Int, action: () -> Unit) {
    val handler = Handler(Looper.getMainLooper())
    val runnable = Runnable(action)
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            handler.removeCallbacks(runnable)
            handler.postDelayed(runnable, halfSeconds * 500L)
        }
    })
}
