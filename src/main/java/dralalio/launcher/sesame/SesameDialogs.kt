package dralalio.launcher.sesame

import android.view.View
import dralalio.launcher.dialog.ChoiceItem
import dralalio.launcher.dialog.ConfirmationDialog

/*
 * The integration dialog's builder calls, as SesameIntegration writes them, on the dialog builder.
 */

internal var ConfirmationDialog.Builder.titleRes: Int
    get() = 0
    set(value) = setMessageRes(value)

internal var ConfirmationDialog.Builder.iconRes: Int
    get() = 0
    set(value) = setIconRes(value, true)

internal fun ConfirmationDialog.Builder.message(text: CharSequence, linksClickable: Boolean) = setTitleChecked(text)

internal fun ConfirmationDialog.Builder.messageRes(resId: Int) = setTitleResChecked(resId)

internal fun ConfirmationDialog.Builder.buttonResources(resId: Int, positive: ((ChoiceItem, View) -> Unit)? = null) =
    setButtonResources(resId, positive = positive)

internal fun ConfirmationDialog.Builder.cancelButton(resId: Int, callback: (ChoiceItem, View) -> Unit) =
    setNegativeButtonRes(resId, callback)

/** A feature's dialog, as the others introduce one: its title set apart by the divider. */
internal fun ConfirmationDialog.Builder.featurePreview() = showTitleDivider()
