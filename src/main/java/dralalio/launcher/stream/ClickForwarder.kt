package dralalio.launcher.stream

import android.view.View
import app.purchase.Callback1

/**
 * Passes every click straight on to the callback, together with the clicked view.
 */
class ClickForwarder(
    private val target: Callback1<View>
) : View.OnClickListener {

  override fun onClick(view: View) {
    target(view)
  }
}
