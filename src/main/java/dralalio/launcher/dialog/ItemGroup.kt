/*
 * Sets up the sheet's title, badge and list once, in init, from views of the inflated sheet
 * layout.
 */
package dralalio.launcher.dialog

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R

/**
 * A bottom sheet with a title, an optional PRO badge and a list.
 */
abstract class ItemGroup<M : DialogBase>(
	host: DialogHost,
	model: M,
	title: CharSequence,
	showProBadge: Boolean = false,
) : SheetDialog<M>(host, model, R.layout.dialog_item_group) {

	val dialogHost: DialogHost get() = host

	val textView: TextView = contentRoot.findViewById(R.id.sheet_group_title)
	val recyclerView: RecyclerView = contentRoot.findViewById(R.id.sheet_list)

	init {
		textView.text = title
		contentRoot.findViewById<View>(R.id.pro_badge).visibility = if (showProBadge) View.VISIBLE else View.GONE
		// Only the layout manager is set here and no adapter; without a layout manager the
		// RecyclerView lays out no rows.
		recyclerView.layoutManager = LinearLayoutManager(ui)
	}
}
