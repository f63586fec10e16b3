package common

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

/**
 * Runs [action] once the text has stopped changing for [delayTenths] tenths of a second.
 */
fun TextView.addDebouncedTextAction(delayTenths: Int, action: () -> Unit) {
    val run = Runnable(action)
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            removeCallbacks(run)
            postDelayed(run, delayTenths * 100L)
        }
    })
}
