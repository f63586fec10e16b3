/*
 * Wraps a function taking the clicked View as a View.OnClickListener.
 */
package dralalio.launcher.stream

import android.view.View

class ClickForwarder(
    private val target: (View) -> Unit
) : View.OnClickListener {

  override fun onClick(view: View) {
    target(view)
  }
}
