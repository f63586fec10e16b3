/*
 * A presenter base that inflates layoutId into parentView with the activity's inflater.
 */
package dralalio.launcher.dialog

import android.view.LayoutInflater
import android.view.ViewGroup

abstract class InflatedDialog<DM : DialogBase>(host: DialogHost, model: DM) : DialogPresenter<DM>(host, model) {

	protected val inflater: LayoutInflater = host.dialogUi.layoutInflater
	protected open val parentView: ViewGroup = host.dialogRoot

	protected abstract val layoutId : Int

	/**
	 * Inflates without attaching so the view gets the parent's layout params, then adds it itself;
	 * the layout's root must be a ViewGroup.
	 */
	fun inflateView(): ViewGroup {
		val view = inflater.inflate(layoutId, parentView, false)
		parentView.addView(view)
		return view as ViewGroup
	}
}
