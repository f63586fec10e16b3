package dralalio.launcher.dialog

import android.content.Context
import android.content.res.Resources
import android.view.View
import android.view.inputmethod.InputMethodManager
import dralalio.launcher.core.AppComponent
import dralalio.launcher.ui.BaseLauncherActivity
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import app.purchase.ScrollPreferences

abstract class DialogPresenter<DM: DialogBase> constructor(
    val host: DialogHost,
    val model: DM
): CoroutineScope, ScrollPreferences.ViewCallback {

    private val scope =
        MainScope()

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    val core: AppComponent = host.launcherCore

    val controller: AppComponent get() = core

    val ui: BaseLauncherActivity = host.dialogUi

    val dialogUi: BaseLauncherActivity get() = ui

    val context: Context get() = ui

    val resources: Resources get() = ui.resources

    init {
        // Registers for preference callbacks until onStart unregisters it.
        core.widgetManager.attach(this, false)
    }

    abstract fun onDismiss()

    fun showKeyboardFor(view: View) {
        view.requestFocus()
        host.inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        // The keyboard is hidden as soon as the view loses focus; this replaces any earlier focus
        // listener on the view.
        view.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                host.inputMethodManager.hideSoftInputFromWindow(v.windowToken, 0)
            }
        }
    }

    override fun onLayoutChanged(sv: ScrollPreferences) {}

    open fun onStart() {
        // Cancelling the scope's context stops every coroutine started from this presenter, and
        // none can start afterwards.
        coroutineContext.cancel()
        core.widgetManager.detach(this)
    }

    fun dismiss() {
        // Goes through the dialog manager rather than hiding views directly, so the manager's
        // bookkeeping for this model stays in step.
        core.dialogManager.dismiss(model, false)
    }
}
