/*
 * Inflates a message TextView and adds it to the pro screen's root container when built, so each
 * instance adds one view. By default, setMessage only sets the view's content description to the
 * detail.
 */
package app.purchase

import android.widget.TextView
import dralalio.launcher.R

/**
 * A message shown on the pro screen, added to its root container.
 */
abstract class TileBase(private val host: SheetHost) {
    private val messageView = host.activity.layoutInflater
        .inflate(R.layout.purchase_tile_message, host.activity.rootContainer, false) as TextView

    init {
        host.activity.rootContainer.addView(messageView)
    }

    open fun setMessage(title: CharSequence, detail: CharSequence, action: CharSequence) {
        messageView.contentDescription = detail
    }

    fun messageView(): TextView = messageView

    fun host(): SheetHost = host

    open fun isDetail() = false

    open fun isShowAction() = false

    open fun isClickEnabled() = true
}
