package app.purchase

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.notification.NotificationItem

/**
 * Swiping of the actions popup's rows: a notification row swipes sideways and is dismissed
 * (NotificationItem.onMoved); other rows stay put.
 */
class SwipeCallback(dragDirs: Int, swipeDirs: Int, private val adapter: TileInteractionListener) :
    ItemTouchHelper.SimpleCallback(dragDirs, swipeDirs) {

    override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
        if (adapter.tileFor(viewHolder) is NotificationItem) ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT else 0

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        val position = viewHolder.bindingAdapterPosition
        adapter.tileFor(viewHolder)?.onMoved(position, position)
    }
}
