package dralalio.launcher.dialog

import dralalio.launcher.core.LauncherComponent

/**
 * A checkbox sheet over a list of items, labelled by their toString(); when it closes, the
 * confirm callback gets the checked items in list order.
 */
class MultiSelectDialog<T>(core: LauncherComponent, configure: MultiSelectDialog.Options<T>.() -> Unit) :
	SelectionSheetModel<T>(core, Options<T>().apply(configure).let { options -> { options.fill(this) } }) {

	class Options<T> {
		private var items: List<T> = emptyList()
		private var checked: Collection<T> = emptyList()
		private var onConfirm: ((List<T>) -> Unit)? = null

		fun setItems(items: List<T>) {
			this.items = items
		}

		fun setCheckedItems(checked: Collection<T>) {
			this.checked = checked
		}

		fun setOnConfirm(callback: (List<T>) -> Unit) {
			onConfirm = callback
		}

		internal fun fill(builder: SelectionSheetModel<T>.Builder) {
			builder.title = ""
			for (item in items) builder.addCheckbox(item, title = item.toString(), selected = item in checked)
			builder.onSelectionComplete { ids -> onConfirm?.invoke(items.filter { it in ids }) }
		}
	}
}
