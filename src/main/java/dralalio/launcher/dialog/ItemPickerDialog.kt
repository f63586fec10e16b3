/*
 * Selection sheet that shows the model's optional icon and binds the model's items to the recycler
 * list through a SheetItem adapter. When the dialog leaves its parent, it passes the adapter's
 * current selection to model.onSelection whenever selectionPending is false. That flag is false
 * from the start for a non-collapsible model, or becomes false after the first adapter callback
 * runs.
 */
package dralalio.launcher.dialog

import android.view.View
import android.widget.ImageView
import dralalio.launcher.R

class ItemPickerDialog<ItemId>(
    host: DialogHost,
    model: SelectionSheetModel<ItemId>
): ItemGroup<SelectionSheetModel<ItemId>>(
    host,
    model,
    model.title,
    model.proBadgeShown
) {

    private val smallImageView: ImageView =
        contentRoot.findViewById(R.id.small_image_view)

    /**
     * Starts as model.collapsible. While it is true, removeFromParent skips model.onSelection.
     */
    private var selectionPending: Boolean =
        model.collapsible

    private val adapter: SheetItem<ItemId> = SheetItem(
        model.items,
        {
            selectionPending = false
            if (model.isCancelable) {
                dismiss()
            }
        },
        {
            dismiss()
        },
        core
    )

    init {
        val icon = model.icon
        if (icon != null)  {
            smallImageView.visibility = View.VISIBLE
            // For a non-dismissible model the tint is cleared, so the drawable shows its own
            // colours.
            if (!model.dismissible) {
                smallImageView.imageTintList = null
            }
            smallImageView.setImageDrawable(icon)
        } else {
            smallImageView.visibility = View.GONE
        }

        recyclerView.adapter = adapter
    }

    override fun removeFromParent() {
        super.removeFromParent()
        // Example: a collapsible model whose first adapter callback never fired keeps this true,
        // so no selection is reported.
        if (!selectionPending) {
            model.onSelection?.invoke(adapter.currentSelection)
        }
    }

    override fun onSheetHidden() {
        super.onSheetHidden()
        if (model.secondaryItems.isNotEmpty()) {
            adapter.secondaryItems = model.secondaryItems
        }
    }
}
