/*
 * Contract for a slot that holds one dialog presenter. It exposes the current presenter and its
 * setter, the slot's placement, the view group that dialog views go into, and the activity, input
 * manager and app component that presenters use.
 */
package dralalio.launcher.dialog

import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.LifecycleOwner
import dralalio.launcher.core.AppComponent
import dralalio.launcher.ui.BaseLauncherActivity
import kotlinx.coroutines.CoroutineScope

/**
 * Базовый интерфейс для слотов, в которые могут вставлятся диалоги
 *
 */
interface DialogHost : CoroutineScope, LifecycleOwner {

	val dialogController: DialogPresenter<out DialogBase>?

	fun setCurrentDialog(presenter: DialogPresenter<out DialogBase>?)

	val placement: DialogPlacement

	val dialogRoot : ViewGroup
	val dialogUi: BaseLauncherActivity
	val inputMethodManager: InputMethodManager
	val launcherCore : AppComponent
}
