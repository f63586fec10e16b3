/*
 * Base for dialogs that build their own presenter; cancelable and windowed unless subclasses
 * override.
 */
package dralalio.launcher.dialog

abstract class DialogBase {
    var placement: DialogPlacement? = null

    open val isCancelable: Boolean get() = true
    open val isFullScreen: Boolean get() = false

    abstract fun createPresenter(host: DialogHost): DialogPresenter<out DialogBase>
    open fun onAttached() {}
}
