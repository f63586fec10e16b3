/*
 * A (ChoiceItem, View) callback that runs animateFont for that item and view inside a coroutine
 * launched in the choice item's scope.
 */
package app.purchase

import android.view.View
import app.PurchaseDialogs.animateFont
import dralalio.launcher.dialog.ChoiceItem
import kotlinx.coroutines.launch

private object TileClickAction : Function2<ChoiceItem, View, Unit> {
    override fun invoke(choiceItem: ChoiceItem, view: View) {
        choiceItem.launch { animateFont(choiceItem, view) }
    }
}
