/*
 * A dialog model whose presenter is built by a supplied lambda, given this model and the host.
 */
package dralalio.launcher.dialog

class DialogFactory(private val creator: (DialogFactory, DialogHost) -> DialogPresenter<out DialogBase>) : DialogBase() {
	override fun createPresenter(host: DialogHost): DialogPresenter<out DialogBase> {
		return creator.invoke(this, host)
	}
}
