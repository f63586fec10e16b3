/*
 * Models a picker dialog whose rows (selectable tiles, message and subheader headers, buttons) are
 * declared through a builder lambda passed to the constructor. During construction the init block
 * makes a builder via createBuilder, runs the configure lambda on it, and copies its results into
 * the model's read-only properties; a title must be set by then. A row with an image is added
 * twice: its primary entry gets a loader that yields no drawable, and an entry with the real
 * loader goes into secondaryItems with the same index. Selection changes made through the builder
 * replace entries in both lists, and createPresenter hands the finished model to ItemPickerDialog.
 */
package dralalio.launcher.dialog

import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.View

import androidx.annotation.StringRes

import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.dialog.SheetItems.ButtonItem
import dralalio.launcher.dialog.SheetItems.HeaderItem
import dralalio.launcher.dialog.SheetItems.Item
import dralalio.launcher.dialog.SheetItems.SelectableItem
import dralalio.launcher.ui.ButtonDefaultBackground
import dralalio.launcher.util.LauncherUtil

open class SelectionSheetModel<ItemId>(core: LauncherComponent, configure: Builder.() -> kotlin.Unit) : DialogBase()
{
	override fun createPresenter(host: DialogHost): DialogPresenter<out DialogBase> =
		ItemPickerDialog(host, this)

	/** Context taken from the core */
	val context = core.context

	/** List of items */
	val items: List<Item>

	/** Items whose images are loaded separately */
	val secondaryItems: List<Item>

	/** Title text */
	val title: CharSequence

	/** Optional icon */
	val icon: Drawable?

	val dismissible: Boolean

	/** Receives the ids of the selected items */
	val onSelection: ((Collection<ItemId>) -> kotlin.Unit)?

	val cancelable: Boolean

	/**
	 * The value comes from the builder's selectAllowed flag, so onSelectionComplete and
	 * onSingleSelectionComplete decide whether the dialog can be cancelled.
	 */
	override val isCancelable: Boolean get() = cancelable

	val collapsible: Boolean

	val proBadgeShown: Boolean

	enum class SelectionType
	{
		SWITCH, RADIO_BUTTON, CHECKBOX, NO_INDICATOR
	}

	/**
	 * Being inner lets default arguments and resource lookups read the outer model's context; it
	 * is open so a subclass can return its own builder from createBuilder.
	 */
	open inner class Builder
	{
		/** List of items */
		protected val itemList: MutableList<Item> = ArrayList()
		// A read-only view of the same list that itemList holds, so the model's items property
		// ends up sharing that list object.
		val items: List<Item> get() = itemList

		/** Items whose images are loaded separately */
		val secondaryItems: MutableList<Item> = ArrayList()

		/** Title text */
		var title: CharSequence? = null

		/** Optional icon */
		val icon: Drawable? = null

		val dismissible = true

		/** Receives the ids of the selected items */
		var onSelection: ((Collection<ItemId>) -> kotlin.Unit)? = null
			private set

		var selectAllowed = true

		var collapsible = false
			private set

		var proBadgeShown = false
			private set

		fun addSwitch(id: ItemId, @StringRes titleRes: Int = 0, title: CharSequence = this@SelectionSheetModel.context.getText(titleRes),
		              @StringRes messageRes: Int = 0, message: CharSequence? = if (messageRes != 0) this@SelectionSheetModel.context.getText(messageRes) else null,
		              image: (suspend () -> Drawable?)? = null, selected: Boolean = false)
		{
			addSelection(SelectionType.SWITCH, id, titleRes, title, messageRes, message, image, selected)
		}

		fun addRadioButton(id: ItemId, @StringRes titleRes: Int = 0, title: CharSequence = this@SelectionSheetModel.context.getText(titleRes),
		                   @StringRes messageRes: Int = 0, message: CharSequence? = if (messageRes != 0) this@SelectionSheetModel.context.getText(messageRes) else null,
		                   compoundTypeface: Typeface? = null, clickHandler: ((View) -> Boolean)? = null,
		                   image: (suspend () -> Drawable?)? = null, selected: Boolean = false)
		{
			// Only the last entry of each list is touched, and the id check stops a secondary
			// entry left by an earlier row with a different id from picking up this row's typeface
			// and handler.
			addSelection(SelectionType.RADIO_BUTTON, id, titleRes, title, messageRes, message, image, selected)
			// The row (and its copy with the real image) shows in its own typeface and takes a long press.
			listOf(itemList, secondaryItems).mapNotNull { it.lastOrNull() as? SelectableItem<*> }.filter { it.id == id }
				.forEach { it.typeface = compoundTypeface; it.clickHandler = clickHandler }
		}

		fun addCheckbox(id: ItemId, @StringRes titleRes: Int = 0, title: CharSequence = this@SelectionSheetModel.context.getText(titleRes),
		                @StringRes messageRes: Int = 0, message: CharSequence? = if (messageRes != 0) this@SelectionSheetModel.context.getText(messageRes) else null,
		                image: (suspend () -> Drawable?)? = null, selected: Boolean = false)
		{
			addSelection(SelectionType.CHECKBOX, id, titleRes, title, messageRes, message, image, selected)
		}

		fun addNoIndicatorSelection(id: ItemId, @StringRes titleRes: Int = 0, title: CharSequence = this@SelectionSheetModel.context.getText(titleRes),
		                            @StringRes messageRes: Int = 0, message: CharSequence? = if (messageRes != 0) this@SelectionSheetModel.context.getText(messageRes) else null,
		                            image: (suspend () -> Drawable?)? = null, selected: Boolean = false)
		{
			addSelection(SelectionType.NO_INDICATOR, id, titleRes, title, messageRes, message, image, selected)
		}

		fun addSelection(type: SelectionType, id: ItemId, @StringRes titleRes: Int = 0,
		                 title: CharSequence = this@SelectionSheetModel.context.getText(titleRes),
		                 @StringRes messageRes: Int = 0, message: CharSequence? = if (messageRes != 0) this@SelectionSheetModel.context.getText(messageRes) else null,
		                 image: (suspend () -> Drawable?)?, selected: Boolean = false)
		{
			val layoutRes = when (type)
			{
				SelectionType.SWITCH -> R.layout.dialog_sheet_tile_switch
				SelectionType.RADIO_BUTTON -> R.layout.dialog_sheet_tile_radio_button
				SelectionType.CHECKBOX -> R.layout.dialog_sheet_tile_checkbox
				SelectionType.NO_INDICATOR -> R.layout.dialog_sheet_tile_no_selection_indicator
			}

			// Only radio buttons are marked single-choice; switches, checkboxes and rows without
			// an indicator are not.
			val singleChoice = type == SelectionType.RADIO_BUTTON

			// The primary item gets a placeholder loader; the real loader goes to the secondary list at the same index
			val index = itemList.size

			// Rows without an image get a null loader, so only rows with a secondary copy carry
			// the placeholder.
			itemList.add(SelectableItem(title, message, if (image != null) emptyLoadDrawableLambda else null, index, id,
				selected, layoutRes, singleChoice))

			if (image != null)
				secondaryItems.add(SelectableItem(title, message, image, index, id, selected, layoutRes, singleChoice))
		}

		fun addMessage(message: CharSequence)
		{
			// Headers and buttons also take the current list size as their index, which keeps each
			// index equal to the entry's position in itemList.
			itemList.add(HeaderItem(message, itemList.size, R.layout.dialog_sheet_message))
		}

		fun addMessageRes(@StringRes messageRes: Int)
		{
			addMessage(this@SelectionSheetModel.context.getText(messageRes))
		}

		fun addSubheader(title: CharSequence)
		{
			itemList.add(HeaderItem(title, itemList.size, R.layout.dialog_sheet_tile_subheader))
		}

		fun addButton(text: CharSequence, messageText: CharSequence?, onClick: ((View) -> Unit)?)
		{
			itemList.add(ButtonItem(ButtonDefaultBackground.suffixTo(text, messageText), itemList.size, onClick = onClick))
		}

		// Goes through positiveButton with no message text.
		fun addButton(@StringRes titleRes: Int, clickHandler: ((View) -> Unit)?) = positiveButton(titleRes, onClick = clickHandler)

		fun positiveButton(@StringRes titleRes: Int, @StringRes messageRes: Int = 0, onClick: ((View) -> kotlin.Unit)? = null)
		{
			val msg = if (messageRes != 0) this@SelectionSheetModel.context.getText(messageRes) else null
			val text = this@SelectionSheetModel.context.getText(titleRes)
			addButton(text, msg, onClick)
		}

		// Each of these setters overwrites all three values, so the last one called decides the
		// callback, selectAllowed and collapsible.
		fun onSelectionComplete(allowSelect: Boolean = true, collapse: Boolean = false, callback: ((Collection<ItemId>) -> kotlin.Unit)?)
		{
			onSelection = callback
			selectAllowed = allowSelect
			collapsible = collapse
		}

		/** Takes the single picked id; [endBookmarkSection] collapses the sheet after the pick. */
		fun showSheet(endBookmarkSection: Boolean, optionListener: ((ItemId) -> kotlin.Unit)?) =
			onSingleSelectionComplete(collapse = endBookmarkSection, callback = optionListener)

		fun onSingleSelectionComplete(allowSelect: Boolean = true, collapse: Boolean = false, callback: ((ItemId) -> kotlin.Unit)?)
		{
			// The wrapper throws IllegalArgumentException unless exactly one id arrives, for
			// example two picked ids fail before the callback runs; a null callback still passes
			// through the check.
			this.onSelection = { id ->
				require(id.size == 1)
				callback?.invoke(id.single())
			}

			selectAllowed = allowSelect
			collapsible = collapse
		}

		fun setTitle(@StringRes titleRes: Int)
		{
			title = this@SelectionSheetModel.context.getText(titleRes)
		}

		fun setTitleRes(@StringRes titleRes: Int) = setTitle(titleRes)

		/** Marks the items with [id] as the current choice. */
		fun select(id: ItemId)
		{
			// Matching entries in both lists are replaced with selected copies; entries with other
			// ids are left as they are, so this does not clear earlier choices.
			for (list in listOf(itemList, secondaryItems))
				list.forEachIndexed { index, item ->
					if (item is SelectableItem<*> && item.id == id) list[index] = item.withSelected(true)
				}
		}

		fun showProBadge(showPro: Boolean = true)
		{
			proBadgeShown = showPro
		}

		fun deselect(id: ItemId)
		{
			deselectIn(itemList, id)
			deselectIn(secondaryItems, id)
		}

		fun deselectAll(ids: List<ItemId>)
		{
			ids.forEach(::deselect)
		}

		private fun deselectIn(items: MutableList<Item>, id: ItemId)
		{
			// Locked items keep their state; set replaces entries without changing the list size,
			// so the indexed iteration continues over every entry.
			items.forEachIndexed { index, item ->
				if (item is SelectableItem<*> && (item as SelectableItem<ItemId>).id == id && !item.isLocked)
				{
					val deselected = item.deselected()
					items.set(index, deselected)
				}
			}
		}

		/** Placeholder image loader that yields no drawable */
		private val emptyLoadDrawableLambda: suspend () -> Drawable? by LauncherUtil.createLazy<suspend () -> Drawable?> { { null } }
	}

	/**
	 * It is called from the init block, so an override runs before any field declared in a
	 * subclass has been initialized.
	 */
	open fun createBuilder() = Builder()

	/**
	 * This block comes after the context property, which is therefore already set when configure
	 * reads it through the builder; a missing title throws IllegalStateException with the given
	 * message.
	 */
	init
	{
		val builder = createBuilder()
		builder.configure()

		title = checkNotNull(builder.title) { "Title cannot be null" }
		icon = builder.icon
		dismissible = builder.dismissible
		items = builder.items
		secondaryItems = builder.secondaryItems
		onSelection = builder.onSelection
		cancelable = builder.selectAllowed
		collapsible = builder.collapsible
		proBadgeShown = builder.proBadgeShown
	}
}
