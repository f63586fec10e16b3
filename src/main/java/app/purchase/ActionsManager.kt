package app.purchase

import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.view.View
import dralalio.launcher.core.AppComponent
import dralalio.launcher.notification.BindingState
import dralalio.launcher.notification.Notification
import dralalio.launcher.notification.NotificationItem
import dralalio.launcher.ui.BaseLauncherActivity
import dralalio.launcher.ui.HomeActivity
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ActionsManager(private val launcher: AppComponent) {
  private var pendingReply: PendingReply? = null

  private fun openAtPoint(item: ItemInfo, point: Point?) {
    launcher.launch {
      val shortcuts: List<ItemInfoEntry> = loadActionShortcuts(item)
      val notifications = loadNotifications(item)
      val model: ActionsDialogModel = ActionsDialogModel(launcher, item, point, notifications, shortcuts)
      // Show the dialog only once the current activity is the home screen
      val current = launcher.activityTracker.currentActivity
      if (current is HomeActivity) {
        launcher.dialogManager.showDialog(model)
      } else launcher.activityTracker.addListener(object : (WeakReference<BaseLauncherActivity>) -> Unit {
        override fun invoke(reference: WeakReference<BaseLauncherActivity>) {
          val activity = reference.get()
          if (activity is HomeActivity) {
            launcher.activityTracker.removeListener(this)
            launcher.dialogManager.showDialog(model)
          }
        }
      })
    }
  }

  fun openFromView(item: ItemInfo, view: View) {
    // Screen centre of the view, e.g. origin (100, 200) with size 50x30 gives (125, 215); the
    // halves are truncated to whole pixels.
    val xy: IntArray = intArrayOf(0, 0)
    view.getLocationOnScreen(xy)
    openAtPoint(
      item,
      Point(
        xy.get(0) + (view.getWidth() / 2.0f).toInt(),
        xy.get(1) + (view.getHeight() / 2.0f).toInt()
      )
    )
  }

  fun findActiveDialog(): ActionsDialogModel? {
    val dialog = launcher.dialogManager.activeDialog
    return if (dialog is ActionsDialogModel) dialog else null
  }

  fun requestShowNotification(notification: Notification?): Boolean {
    val model = findActiveDialog()
    // False when the active dialog is missing or not an actions dialog.
    return notification != null && model?.requestShowNotification(notification) ?: false
  }

  /** The reply being written, remembered with the app it was for (see recordReply). */
  val lastSelection: PendingReply? get() = pendingReply

  fun clearLastSelection() = clearPendingReply()

  /** The reply being written, as the reply box restores it. */
  val replyText: PendingReply? get() = pendingReply

  fun saveReplyText(model: ActionsDialogModel, text: CharSequence?, notification: Notification?) =
    recordReply(model, text, notification)

  /** The open popup waits for a notification it was asked to show. */
  fun hasPendingSelection(): Boolean = findActiveDialog()?.hasPendingSelection() ?: false

  /** Closes the actions popup (an empty notification list). */
  fun clear() = dismissPending()

  fun getPendingReply(): PendingReply? {
    return pendingReply
  }

  fun recordReply(model: ActionsDialogModel, text: CharSequence?, notification: Notification?) {
    // Null or empty text returns early, so any earlier pending reply is kept.
    if (text == null || text.isEmpty()) return
    val item = model.args
    // Only app items record a reply; other args leave pendingReply unchanged.
    if (item is AppInfoItem) {
      pendingReply = PendingReply(
        item.component,
        System.currentTimeMillis(),
        text,
        notification
      )
    }
  }

  fun dismissPending(): Boolean {
    // Nothing is changed when no actions dialog is showing.
    if (!hasActiveDialog()) {
      return false
    }
    launcher.dialogManager.dismissCurrentDialog(false)
    return true
  }

  fun hasActiveDialog(): Boolean {
    return findActiveDialog() != null
  }

  internal suspend fun loadNotifications(item: ItemInfo): List<NotificationItem> {
    return launcher.getNotificationLoader().loadNotifications(
      launcher,
      item.getItemDescriptor()
    )
  }

  internal suspend fun loadActionShortcuts(item: ItemInfo) = withContext(Dispatchers.Main) {
    // On the main thread, where Sesame's recents (ShortcutItem) must be built.
    // Each entry keeps its position in the stored shortcut order.
    launcher.shortcutManager.itemsFor(item).mapIndexed { i: Int, shortcut: ItemInfo ->
        ItemInfoEntry(launcher, shortcut, i)
    }
  }

  /** Shows [model]'s popup again, e.g. after a dialog opened from it was cancelled. */
  fun show(model: ActionsDialogModel) = launcher.dialogManager.showDialog(model)

  fun openFromDialog(model: ActionsDialogModel) {
    openAtPoint(model.args, model.anchorPoint)
  }

  fun clearPendingReply() {
    pendingReply = null
  }

  fun sendSmartReply(notification: Notification?, text: CharSequence) {
    // The show result is ignored, so the reply is dispatched even with no actions dialog open.
    requestShowNotification(notification)
    launcher.permissionChecks.dispatcher.sendAction(HomeAction.INSERT_SMART_REPLY, text)
  }

  /** Sends [text] through the notification's reply action (its RemoteInput and PendingIntent). */
  fun sendReply(replyAction: BindingState.ReplyAction, text: CharSequence): Boolean {
    val action = replyAction.sourceAction.action ?: return false
    val input = replyAction.remoteInput ?: return false
    val intent = Intent()
    RemoteInput.addResultsToIntent(arrayOf(input), intent, Bundle().apply { putCharSequence(input.resultKey, text) })
    return try {
      action.actionIntent.send(launcher.context, 0, intent)
      true
    } catch (e: PendingIntent.CanceledException) {
      false
    }
  }

  /** A tap on the reply chip: the actions popup opens (or stays) for the reply panel to take the text. */
  fun handleReply(replyAction: BindingState.ReplyAction): Boolean {
    val model = findActiveDialog() ?: return false
    model.replyAction.value = replyAction
    // The chip's notification becomes the one the reply box answers.
    model.selectedNotification.value = launcher.notifier.queueFor(model.args.itemDescriptor)?.entries
      ?.firstOrNull { it.getOrCreateState().replyAction === replyAction }?.getOrCreateState()?.key
      ?: model.selectedNotification.value
    return true
  }


  fun scrollActiveTo(index: Int) {
    val model: ActionsDialogModel? = findActiveDialog()
    if (model != null) {
      val notifications = model.notifications
      // The notification list may be null; the index is passed on unchecked.
      notifications?.scrollToPosition(index)
    }
  }

  class PendingReply(
    val component: ComponentUserKey,
    val timestamp: Long,
    val text: CharSequence?,
    /** The notification the reply was written for; the reply box restores it only for that one. */
    val notification: Notification?
  ) {
    val savedAt: Long get() = timestamp
    val key: ComponentUserKey get() = component
  }
  companion object
}

typealias SessionState = ActionsManager
