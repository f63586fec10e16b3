/*
 * Keeps weather entries ordered by timestamp and shows each one as a row inflated from the layout
 * given to the constructor. Callers push entries through submitItems into the sorted list, whose
 * callback turns each insert, move, removal or change into the matching RecyclerView notification.
 * Rows are then bound from that list by position.
 */
package dralalio.launcher.weather

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import dralalio.launcher.R

/**
 * A weather adapter for bound items. When the bound items update, the adapter will be updated
 */
class WeatherAdapter(private val layoutId: Int, private val listener: WeatherProvider?)
    : RecyclerView.Adapter<WeatherAdapter.WeatherViewHolder>() {

    /**
     * Holds the rows in ascending timestamp order, so the adapter positions always match this
     * list's indices.
     */
    private val items: SortedList<WeatherItem>
            = SortedList(WeatherItem::class.java, WeatherItemCallback())

    override fun onBindViewHolder(holder: WeatherViewHolder, position: Int) {
        val item: WeatherItem = items[position]

        holder.temperatureView.text = item.temperature
        holder.iconView.setImageDrawable(item.icon)
        holder.timeView.text = item.time
        // With a null listener the row still takes clicks but does nothing.
        holder.itemView.setOnClickListener {
            listener?.openForecastPage()
        }
    }

    public fun submitItems(newItems: Array<WeatherItem>) {

                // Existing entries with other timestamps stay. Passing true lets SortedList sort
                // the caller's array in place instead of copying it.
                items.addAll(newItems, true)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WeatherViewHolder {
        // Because the cast is to ViewGroup, the root of the layout must be a ViewGroup.
        val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false) as ViewGroup
        return WeatherViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size()
    }

    inner class WeatherItemCallback : SortedList.Callback<WeatherItem>() {
        override fun compare(o1: WeatherItem, o2: WeatherItem): Int {
            // For timestamps 1000 and 4000 this returns -3000, so the 1000 entry comes first.
            return (o1.timestamp - o2.timestamp).toInt()
        }

        override fun areItemsTheSame(item1: WeatherItem, item2: WeatherItem): Boolean {
            // A new entry whose timestamp is already present replaces the old one rather than
            // being added beside it.
            return item1.timestamp == item2.timestamp
        }

        override fun areContentsTheSame(item1: WeatherItem, item2: WeatherItem): Boolean {
            return item1 == item2
        }

        override fun onMoved(fromPosition: Int, toPosition: Int) {
            this@WeatherAdapter.notifyItemMoved(fromPosition, toPosition)
        }

        override fun onInserted(position: Int, count: Int) {
            this@WeatherAdapter.notifyItemRangeInserted(position, count)
        }

        override fun onRemoved(position: Int, count: Int) {
            this@WeatherAdapter.notifyItemRangeRemoved(position, count)
        }

        override fun onChanged(position: Int, count: Int) {
            this@WeatherAdapter.notifyItemRangeChanged(position, count)
        }
    }

    open class WeatherViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Each layout used with this adapter must hold all three ids, since these non-null fields
         * fail on a missing view.
         */
        val temperatureView: TextView = itemView.findViewById(R.id.temperature_text_view)
        val iconView: ImageView = itemView.findViewById(R.id.icon_image_view)
        val timeView: TextView = itemView.findViewById(R.id.time_text_view)
    }

    class WeatherItem(val timestamp: Long, val temperature: CharSequence, val time: CharSequence, val icon: Drawable)
}
