/*
 * Keeps the single current dialog model in a LiveData and passes it to every host registered
 * through observeHost. Callers set or clear the model with replaceDialog or dismiss, and both call
 * onAttached on the outgoing model first. Each host reacts on its own lifecycle. On a null model,
 * or when the host is below STARTED, it calls onStart on its old presenter and clears it. On a new
 * model it calls onStart on the old presenter and then creates a new one through applyPlacement.
 */
package dralalio.launcher.dialog

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

class DialogManager(private val context: Context) : LifecycleObserver {
	private val dialogHolder = MutableLiveData<DialogBase>()

	/**
	 * A model binds to the first non-NONE host that sees it, and afterwards only to hosts with
	 * that same placement. For example, a model with null placement shown to a SETTINGS host
	 * becomes SETTINGS, and a HOME host then skips it.
	 */
	private fun applyPlacement(host: DialogHost, dialog: DialogBase) {
		val curPlacement = dialog.placement
		val newPlacement = host.placement

		if (newPlacement == DialogPlacement.NONE) return
		if (curPlacement != null && curPlacement != newPlacement) return

		dialog.placement = newPlacement
		host.setCurrentDialog(dialog.createPresenter(host))
	}

	fun dismissCurrent(checkCancelable: Boolean) = dismiss(null, checkCancelable)

	fun hasDialog(): Boolean = currentDialog != null

	/**
	 * Back closes only full-screen dialogs, and closes them even when they are not cancelable.
	 */
	fun onBackPressed() {
		currentDialog?.let {
			if (it.isFullScreen) dismissCurrent(false)
		}
	}

	fun dismissAll(): Boolean = dismissCurrent(true)

	fun observeHost(host: DialogHost) {
		dialogHolder.observe(host, object : Observer<DialogBase?> {
			override fun onChanged(dialog: DialogBase?) {
				if (dialog == null) {
					host.dialogController?.onStart()
					host.setCurrentDialog(null)
					return
				} else {
					val presenter = host.dialogController
					if (!host.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
						presenter?.onStart()
						host.setCurrentDialog(null)
						return
					}
					if (presenter != null) {
						// When the same model is sent again, the existing presenter is kept and
						// gets onDismiss instead of being replaced.
						if (presenter.model != dialog) {
							presenter.onStart()
							applyPlacement(host, dialog)
							return
						}
						presenter.onDismiss()
					} else {
						applyPlacement(host, dialog)
					}
				}
			}
		})
	}

	fun show(autoDismiss: Boolean = true, builder: ConfirmationDialog.Builder.() -> Unit) {
		val config = ConfirmationDialog(context, autoDismiss, builder)
		replaceDialog(config)
	}

	fun show(dialog: DialogBase) = replaceDialog(dialog)

	fun showDialog(dialog: DialogBase) = replaceDialog(dialog)

	fun showDialog(configure: (ConfirmationDialog.Builder) -> Unit) = show(builder = configure)

	/** Opens a panel (a sheet model) in place of the current dialog; [animate] is not used, as sheets run their own animation. */
	fun open(dialog: DialogBase, animate: Boolean) = replaceDialog(dialog)

	fun replaceDialog(dialog: DialogBase) {
		currentDialog?.onAttached()
		dialogHolder.value = dialog
	}

	/**
	 * Returns true only if a dialog is current, config is null or equals it, and the cancelable
	 * check does not block it.
	 */
	fun dismiss(config: DialogBase?, checkCancelable: Boolean): Boolean {
		val current = currentDialog
		if (current != null) {
			if (config == null || config == current) {
				if (checkCancelable && !current.isCancelable) {
					return false
				}
				currentDialog?.onAttached()
				dialogHolder.value = null
				return true
			} else {
				return false
			}
		} else {
			return false
		}
	}

	val currentDialog: DialogBase? get() = dialogHolder.value
}
