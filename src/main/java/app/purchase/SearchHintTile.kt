/*
 * A text row tile whose secondary line comes from a SearchHintKind and, for shortcut items, from
 * the shortcut's secondary label. The text is resolved once into hintText. bind shows or hides the
 * secondary view based on that text, and hasSameContent compares it.
 */
package app.purchase

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.sesame.ShortcutItem

class SearchHintTile(
    appComponent: AppComponent,
    actionItem: ActionItem,
    private val hint: SearchHintKind
) : TextRowItem(
    appComponent,
    2,
    actionItem
) {
    /**
     * Resolved once at construction. Later changes to hint or item are not reflected.
     */
    private val hintText = resolveHintText()

    private fun resolveHintText(): CharSequence? {
        // SE_HI_NONE maps to no resource, so text stays null for that hint.
        val textRes = when (hint) {
            SearchHintKind.SE_HI_NONE -> null
            SearchHintKind.SE_HI_HIDDEN -> R.string.search_hidden
            SearchHintKind.SE_HI_OPEN_HOTKEY -> R.string.search_open_hotkey
            SearchHintKind.SE_HI_RECENTLY_INSTALLED -> R.string.search_recently_installed
        }
        val text = textRes?.let { context.getText(it) }

        if (item is ShortcutItem) {
            val label2 = (item as ShortcutItem).secondaryLabel
            // For shortcuts, a missing hint text gives the bare secondary label. A null or empty
            // label drops the hint entirely. Otherwise both are joined through concatenation_dot,
            // with the label first.
            return when {
                text == null -> label2
                label2.isNullOrEmpty() -> null
                else -> context.getString(R.string.concatenation_dot, label2, text)
            }
        }
        return text
    }

    override fun bind(holder: TileAdapter.TileViewHolder) {
        require(holder is SearchTileView)
        super.bind(holder)

        val secondaryText = holder.secondaryText
        // Null or empty text hides the view. The visible branch below shows it again on a holder
        // that an earlier bind set to GONE.
        if (hintText.isNullOrEmpty()) {
            secondaryText.visibility = View.GONE
            return
        }

        secondaryText.visibility = View.VISIBLE
        secondaryText.text = hintText
    }

    override fun hasSameContent(other: ExtraEntry): Boolean {
        return super.hasSameContent(other) && other is SearchHintTile && hintText == other.hintText
    }
}
