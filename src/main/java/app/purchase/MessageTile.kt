/*
 * Tile that shows the message title in its message view and dismisses the host sheet when that
 * text is clicked. The detail and action flags stay false and clicks stay enabled, since nothing
 * in the class changes them.
 */
package app.purchase

import android.view.View
import android.widget.TextView

class MessageTile(host: SheetHost) : TileBase(host) {

  private var showAction = false
  private val clickEnabled = true
  private var hasDetail = false

  override fun setMessage(title: CharSequence, detail: CharSequence, action: CharSequence) {
    super.setMessage(title, detail, action)
    val textView: TextView = messageView()
    textView.visibility = View.VISIBLE
    textView.text = title
    // Each call installs a new listener, replacing the previous one.
    textView.setOnClickListener(
        object : View.OnClickListener {
          override fun onClick(clicked: View) {
            host().dismiss()
          }
        },
    )
  }

  override fun isDetail(): Boolean {
    return hasDetail
  }

  override fun isShowAction(): Boolean {
    return showAction
  }

  override fun isClickEnabled(): Boolean {
    return clickEnabled
  }
}
