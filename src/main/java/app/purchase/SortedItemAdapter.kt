package app.purchase

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import androidx.recyclerview.widget.SortedListAdapterCallback

/** An item of a [SortedItemAdapter]; its [viewType] is the layout it is shown with. */
interface SortableItem<T> : Comparable<T> {
    fun isSameItemAs(other: T): Boolean
    fun hasSameContentAs(other: T): Boolean
    val viewType: Int
}

abstract class ItemViewHolder<T>(view: View) : RecyclerView.ViewHolder(view) {
    abstract fun bind(item: T)
}

/**
 * RecyclerView adapter over a [SortedList]; each view type is the layout the holder is inflated from.
 */
abstract class SortedItemAdapter<T : SortableItem<T>>(type: Class<T>) : RecyclerView.Adapter<ItemViewHolder<out T>>() {

    protected val items = SortedList(type, object : SortedListAdapterCallback<T>(this) {
        override fun compare(a: T, b: T) = a.compareTo(b)
        override fun areContentsTheSame(a: T, b: T) = a.hasSameContentAs(b)
        override fun areItemsTheSame(a: T, b: T) = a.isSameItemAs(b)
    })

    abstract fun createViewHolder(view: View, viewType: Int): ItemViewHolder<out T>

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        createViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false), viewType)

    override fun getItemViewType(position: Int) = items[position].viewType

    override fun getItemCount() = items.size()

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: ItemViewHolder<out T>, position: Int) {
        (holder as ItemViewHolder<T>).bind(items[position])
    }

    /** Clicks on [view] go to [action] with the item bound to [holder] at click time. */
    @Suppress("UNCHECKED_CAST")
    fun <I : T> bindClick(holder: ItemViewHolder<I>, view: View, action: (View, I) -> Unit) {
        view.setOnClickListener { v ->
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) action(v, items[position] as I)
        }
    }
}
