package app.purchase

import android.content.SharedPreferences
import dralalio.launcher.core.AppComponent

/* The names the calendar code calls on the component, on the members that hold them. */

/** The calendar data (CalendarManager). */
fun AppComponent.getDialogs(): CalendarManager = dialogs

fun AppComponent.getPreferences(): SharedPreferences = preferences

/** Where permission results are handed out (PermissionChecks). */
fun AppComponent.getVisibleLiveData(): PermissionChecks = backupManager

/** The clock that ticks the tile (ClockWidget). */
fun AppComponent.getTimeTicker(): ClockWidget = lockHandler

fun AppComponent.getPermissions(): PermissionManager = permissionManager

/** The tips and onboarding steps of home (StateStore). */
fun AppComponent.getPermissionChecks(): StateStore = stateStore

/** Re-evaluates [channel]'s tip with its [provider]. */
fun StateStore.update(channel: Channel, provider: EventTickListener) = notifyChannel(channel, provider)

/** Offers [channel]'s step of [provider] to home (notifyChannel). */
fun StateStore.showDialog(channel: Channel, provider: EventTickListener) = notifyChannel(channel, provider)

/** A plain message dialog (a confirmation dialog with only text). */
fun dralalio.launcher.dialog.DialogManager.showMessage(builder: dralalio.launcher.dialog.ConfirmationDialog.Builder.() -> Unit) = show(true, builder)

fun dralalio.launcher.dialog.DialogManager.showDialog(dialog: dralalio.launcher.dialog.DialogBase) = replaceDialog(dialog)

fun dralalio.launcher.dialog.ConfirmationDialog.Builder.setPositiveButton(textRes: Int, listener: (dralalio.launcher.dialog.ChoiceItem, android.view.View) -> Unit) =
    setButtonResources(textRes, positive = listener)
