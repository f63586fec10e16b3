/*
 * Slots a dialog can bind to; NONE hosts never receive one.
 */
package dralalio.launcher.dialog

enum class DialogPlacement {
	HOME,
	SETTINGS,
	PRO,
	NONE,
}
