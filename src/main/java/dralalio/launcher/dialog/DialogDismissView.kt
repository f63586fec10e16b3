package dralalio.launcher.dialog

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * The dim behind a dialog; a tap on it dismisses the dialog.
 */
class DialogDismissView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs)
