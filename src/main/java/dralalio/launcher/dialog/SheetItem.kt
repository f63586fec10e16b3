/*
 * Shows the selection sheet's rows from a private mutable copy of the given list, replacing
 * entries instead of changing them and notifying each changed position. Each row's layoutRes is
 * its view type, so onCreateViewHolder inflates it directly. Taps go through select, which keeps
 * the selection state in rows; currentSelection reads that state back, and secondaryItems swaps in
 * new rows without losing it.
 */
package dralalio.launcher.dialog

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.dialog.SheetItems.ButtonItem
import dralalio.launcher.dialog.SheetItems.HeaderItem
import dralalio.launcher.dialog.SheetItems.Item
import dralalio.launcher.dialog.SheetItems.SelectableItem
import kotlinx.coroutines.launch

/**
 * Adapter of the selection sheet's rows. A single-choice pick selects only that row and calls
 * onPick; other rows toggle; a button runs its action and calls onDismiss.
 */
class SheetItem<Id>(
	items: List<Item>,
	private val onPick: () -> Unit,
	private val onDismiss: () -> Unit,
	private val core: AppComponent,
) : RecyclerView.Adapter<SheetItem.Holder>() {

	class Holder(view: View) : RecyclerView.ViewHolder(view)

	private val rows: MutableList<Item> = items.toMutableList()

	/**
	 * Gives the ids of the selected rows in row order; the cast assumes every selectable row
	 * carries an Id.
	 */
	val currentSelection: Collection<Id>
		get() = rows.filterIsInstance<SelectableItem<*>>().filter { it.selected }.map {
			@Suppress("UNCHECKED_CAST")
			it.id as Id
		}

	/** Items with their real image loaders; each replaces the row at its index. */
	var secondaryItems: List<Item> = emptyList()
		set(value) {
			field = value
			for (item in value) {
				val current = rows[item.index]
				// Keeps what the user already picked: if row 3 is checked and its replacement
				// arrives unchecked, row 3 stays checked.
				rows[item.index] = if (item is SelectableItem<*> && current is SelectableItem<*>)
					item.withSelected(current.selected) else item
				notifyItemChanged(item.index)
			}
		}

	override fun getItemCount() = rows.size

	override fun getItemViewType(position: Int) = rows[position].layoutRes

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
		Holder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))

	override fun onBindViewHolder(holder: Holder, position: Int) {
		val view = holder.itemView
		when (val item = rows[position]) {
			is HeaderItem -> (view as TextView).text = item.text
			is ButtonItem -> {
				(view as TextView).text = item.text
				view.setOnClickListener {
					item.onClick?.invoke(it)
					onDismiss()
				}
			}
			is SelectableItem<*> -> {
				view.findViewById<TextView>(R.id.sheet_title).apply {
					text = item.title
					item.typeface?.let { typeface = it }
				}
				view.findViewById<TextView>(R.id.sheet_message).apply {
					text = item.message
					visibility = if (item.message != null) View.VISIBLE else View.GONE
				}
				view.findViewById<ImageView>(R.id.sheet_image).apply {
					visibility = if (item.image != null) View.VISIBLE else View.GONE
					// Cleared first so a recycled view doesn't show the previous row's image while
					// the load runs.
					setImageDrawable(null)
					item.image?.let { load -> core.launch { setImageDrawable(load()) } }
				}
				view.findViewById<CompoundButton?>(R.id.sheet_check)?.isChecked = item.selected
				view.isActivated = item.selected
				// The position is read when the row is tapped, not captured at bind, so it follows
				// moves.
				view.setOnClickListener { select(holder.bindingAdapterPosition) }
				// With no handler the long press is not consumed.
				view.setOnLongClickListener { item.clickHandler?.invoke(it) ?: false }
			}
		}
	}

	private fun select(position: Int) {
		val item = rows[position] as SelectableItem<*>
		if (item.singleChoice) {
			// Only single-choice rows change. With rows 0 to 2 single-choice and row 1 selected,
			// tapping row 2 deselects 1, selects 2 and notifies both; checkbox rows keep their
			// state.
			rows.forEachIndexed { i, row ->
				if (row is SelectableItem<*> && row.singleChoice && row.selected != (i == position)) {
					rows[i] = row.withSelected(i == position)
					notifyItemChanged(i)
				}
			}
			// onPick runs even when the tapped row was already the selected one.
			onPick()
		} else if (!item.isLocked) {
			rows[position] = item.withSelected(!item.selected)
			notifyItemChanged(position)
		}
	}
}
