/*
 * Defines the row models that the SheetItem adapter binds; an Item's layoutRes is both the layout
 * it inflates and its view type.
 */
package dralalio.launcher.dialog

import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.View
import dralalio.launcher.R

/**
 * Row models of the selection sheet; [Item.index] is the row's position in the sheet.
 */
object SheetItems {
	abstract class Item(val index: Int, val layoutRes: Int)

	class SelectableItem<Id>(
		val title: CharSequence,
		val message: CharSequence?,
		val image: (suspend () -> Drawable?)?,
		index: Int,
		val id: Id,
		val selected: Boolean,
		layoutRes: Int,
		val singleChoice: Boolean,
		val isLocked: Boolean = false,
		var typeface: Typeface? = null,
		var clickHandler: ((View) -> Boolean)? = null,
	) : Item(index, layoutRes) {
		/**
		 * Rows are replaced rather than changed in place; the copy keeps every other field,
		 * including the current typeface and clickHandler.
		 */
		fun withSelected(selected: Boolean) =
			SelectableItem(title, message, image, index, id, selected, layoutRes, singleChoice, isLocked, typeface, clickHandler)

		fun deselected() = withSelected(false)
	}

	/**
	 * A header is bound as plain text and takes no clicks.
	 */
	class HeaderItem(val text: CharSequence, index: Int, layoutRes: Int) : Item(index, layoutRes)

	class ButtonItem(
		val text: CharSequence,
		index: Int,
		layoutRes: Int = R.layout.dialog_sheet_button,
		val onClick: ((View) -> Unit)? = null,
	) : Item(index, layoutRes)
}
