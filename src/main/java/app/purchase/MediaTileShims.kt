package app.purchase

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import dralalio.launcher.core.AppComponent
import dralalio.launcher.notification.MediaSessionTracker.SessionSelection
import dralalio.launcher.notification.NotificationEntry
import dralalio.launcher.util.LauncherUtil

/* The names the media tile calls, on the classes that hold the values. */

fun SessionSelection.getPosition(): Int = sequence

fun SessionSelection.getController() = controller

fun SessionSelection.getNotification(): NotificationEntry = notification

fun ExtraEntry.getContext(): Context = context

fun ExtraEntry.getScope(): AppComponent = appComponent

/** The home list's presenter, whose adapter shows this row. */
fun ExtraEntry.getHost(): WorkspacePresenter = appComponent.settings

fun WorkspacePresenter.getAdapter(): TileAdapter = adapter

fun AppComponent.getContext(): Context = context

/** The wallpaper-derived theme colours (ThemingManager). */
fun AppComponent.getThemeManager(): ThemingManager = themingManager

fun ThemingManager.getTheme(): MutableLiveData<ThemeState> = getWallpaperInfoLiveData()

fun NotificationEntry.getLargeIconDrawable(): Drawable? = largeIconDrawable

fun NotificationEntry.dismiss(component: AppComponent, fromInteraction: Boolean) = cancelIfDismissible(component, fromInteraction)

fun NotificationEntry.launchContentIntent(component: AppComponent, view: View) = onContentClick(component, view)

fun LauncherUtil.startPendingIntent(context: Context, intent: PendingIntent?, fillInIntent: Intent?, view: View?) =
    sendPendingIntent(context, intent, fillInIntent, view)

fun LauncherUtil.startActivity(context: Context, intent: Intent, view: View?) = startActivityFromView(context, intent, view)

fun MediaTile.getTitleView(): TextView = titleView

fun MediaTile.getSubtitleView(): TextView = subtitleView

fun MediaTile.getPauseIcon(): Drawable = pauseIcon

fun MediaTile.getPlayIcon(): Drawable = playIcon

fun MediaTile.getPlayButton(): ImageView = playButton

fun AppComponent.getNotificationLoader(): dralalio.launcher.notification.Notifier = notifier

val AppComponent.notificationRepository: dralalio.launcher.notification.NotificationRepository get() = notifier

fun ActionItem.getItemDescriptor(): ControllerKey = itemDescriptor

val dralalio.launcher.dialog.DialogManager.activeDialog: dralalio.launcher.dialog.DialogBase? get() = currentDialog

/** Closes the current dialog; with [checkCancelable] only when it may be cancelled. */
fun dralalio.launcher.dialog.DialogManager.dismissCurrentDialog(checkCancelable: Boolean) = dismissCurrent(checkCancelable)

/** The panels (the swipe-action editor) open through the dialog manager. */
val AppComponent.panelManager: dralalio.launcher.dialog.DialogManager get() = dialogManager

/** The actions popup's session (ActionsManager): selection and reply drafts. */
val AppComponent.notificationHolder: ActionsManager get() = session
