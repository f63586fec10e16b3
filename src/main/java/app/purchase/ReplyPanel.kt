/*
 * Shows an app's notifications in a popup over the host's dialog root, where items can be swiped
 * and the selected notification can be answered inline. Construction inflates and attaches the
 * popup, then registers observers on the model's selected notification and clear-all state, a
 * layout-change listener, a drag listener and a notification repository listener. Each layout pass
 * of the background container positions the popup around the touched point, and the first pass
 * also runs a circular reveal. Selecting a notification runs updateReply, which restores a saved
 * draft, tints the send button and registers the panel as a text watcher. Deselection saves the
 * draft back to the notification holder. onStart tears this down: it unregisters its listeners and
 * observers at once, then detaches the list and removes the popup when a short fade ends.
 */
package app.purchase

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.recyclerview.widget.ItemTouchHelper

import dralalio.launcher.R
import dralalio.launcher.dialog.DialogDismissView
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.DialogPresenter
import android.view.LayoutInflater
import android.view.ViewAnimationUtils
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.purchase.ControllerKey
import dralalio.launcher.notification.NotificationRegistry
import dralalio.launcher.notification.ReplyableNotification
import dralalio.launcher.notification.outlineColor
import dralalio.launcher.ui.ElasticDragDismissFrameLayout
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.ApiLevels
import dralalio.launcher.util.ViewUtils

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each interface has one role here: drag dismissal closes the panel, layout changes position the
 * popup, text changes drive the send button, and repository key changes reload the list.
 */
class ReplyPanel(
    host: DialogHost,
    model: ActionsDialogModel,
) : DialogPresenter<ActionsDialogModel>(host, model),
    ElasticDragDismissFrameLayout.DragListener,
    View.OnLayoutChangeListener, TextWatcher,
    NotificationRegistry.KeyListener {

    /**
     * The cast throws if the host is not a HomeActivity.
     */
    private val activity = host as HomeActivity
    /**
     * The view is inflated without attaching and is then added to the dialog root by hand, so it
     * is on screen from construction until the fade in onStart removes it.
     */
    private val rootView: View = LayoutInflater.from(activity).inflate(R.layout.dialog_actions_popup, host.dialogRoot, false)
        .also { host.dialogRoot.addView(it) }
    private val backgroundContainer = rootView.findViewById<View>(R.id.background_container)
    private val replyContainer = rootView.findViewById<View>(R.id.reply_container)

    private val elasticLayout = rootView.findViewById<ElasticDragDismissFrameLayout>(R.id.elastic_drag_layout)
    private val headerText = rootView.findViewById<TextView>(R.id.header_text_view)
    private val recyclerView = rootView.findViewById<RecyclerView>(R.id.recycler_view)
    private val scrollShadow = rootView.findViewById<View>(R.id.scroll_shadow)
    private val editView = rootView.findViewById<View>(R.id.edit_view)
    private val clearAllView = rootView.findViewById<View>(R.id.clear_all_view)
    private val replyBox = rootView.findViewById<View>(R.id.reply_box)
    private val replyGroup = rootView.findViewById<View>(R.id.reply_group)
    private val sendButton = rootView.findViewById<AppCompatImageView>(R.id.reply_button_send)
    private val replyEditText = rootView.findViewById<EditText>(R.id.reply_edit_text)
    private val dismissView = rootView.findViewById<DialogDismissView>(R.id.dismiss_view)
    private val notificationHolder = controller.notificationHolder
    /**
     * The observer function references are kept in fields so that onStart passes the same objects
     * to removeObserver that were registered.
     */
    private val onSwipeActionsChanged = ::setClearAllVisible
    private val onNotificationChanged = ::updateReply
    private val swipeHelper: ItemTouchHelper
    /**
     * Set on the first layout pass, so that only that pass starts the reveal.
     */
    private var animationStarted = false
    /**
     * True from the reveal's start to its end; while it is true, repositioning jumps instead of
     * animating.
     */
    private var animatingLayout = false
    /**
     * The notification whose reply is in the field; it is saved alongside the draft so the draft
     * is restored only for that notification.
     */
    private var replyNotification: ReplyableNotification? = null

    init {
        // The reply container's height is set before the first layout pass.
        applyReplyContainerHeight(controller.settings)
        elasticLayout.addDragListener(this)
        // observeForever is not lifecycle-bound, so this observer stays until onStart removes it.
        // An already set value is delivered at once, so updateReply can run here, before the list
        // and listeners below exist.
        model.selectedNotification.observeForever(onNotificationChanged)

        val itemInfo = model.itemInfo
        val itemType = itemInfo.getItemType()
        // The edit entry is offered only for item types 0 and 2, and only while the feature flag
        // does not hide the swipe action editor.
        if ((itemType == 0 || itemType == 2) && !FeatureFlags.isSwipeActionEditorHidden()) {
            editView.visibility = View.VISIBLE
            editView.setOnClickListener {
                launch {
                    // The config is loaded on the IO dispatcher, and the result is handled back in
                    // the coroutine's own context.
                    val appConfig = withContext(Dispatchers.IO) {
                        controller.appConfigs.load(itemInfo)
                    }
                    // Without an app config no editor or dialog is shown.
                    if (appConfig == null) return@launch
                    val swipeActionsEnabled = controller.preferences.swipeActionsEnabled.get()
                    // Open the editor directly only when swipe actions are on and some exist
                    if (swipeActionsEnabled && !appConfig.swipeActions.isEmpty()) {
                        val editModel = EditSwipeActionsModel(controller, itemInfo, appConfig)
                        // The editor replaces this panel, which is dismissed right after.
                        controller.panelManager.open(editModel, false)
                        dismiss()
                    } else {
                        // The dialog explains the feature instead of opening the editor. When
                        // swipe actions are enabled, OK opens the editor. Otherwise the dialog
                        // offers a toggle for the preference.
                        controller.dialogManager.showDialog { builder ->
                            builder.setTitle(R.string.app_options_edit_swipe_actions)
                            builder.showTitleDivider()
                            builder.setMessage(R.string.app_options_edit_swipe_actions_summary)
                            if (swipeActionsEnabled) {
                                builder.setPositiveButton(R.string.button_okay) { dialog, _ ->
                                    val editModel = EditSwipeActionsModel(dialog.controller, itemInfo, appConfig)
                                    dialog.controller.panelManager.open(editModel, false)
                                }
                            } else {
                                builder.addPreferenceToggle(controller.preferences)
                            }
                            // Cancelling, or a dismissal without confirmation, shows this model
                            // again through the notification holder.
                            builder.setOnCancel { dialog, _ ->
                                dialog.controller.notificationHolder.show(model)
                            }
                            builder.setOnDismiss { dialog, confirmed ->
                                if (!confirmed) {
                                    dialog.controller.notificationHolder.show(model)
                                }
                            }
                        }
                    }
                }
            }
        } else {
            editView.visibility = View.GONE
        }

        // The root is visible but its background stays invisible until the reveal starts, so
        // nothing appears before the animation.
        rootView.isVisible = true
        headerText.text = itemInfo.getLabel()

        recyclerView.requestLayout()
        backgroundContainer.isInvisible = true
        // Each layout of the background container calls onLayoutChange below, which places the
        // popup.
        backgroundContainer.addOnLayoutChangeListener(this)

        recyclerView.layoutManager = LinearLayoutManager(activity)
        // The model's notification list receives the RecyclerView before the adapter is attached.
        model.notifications.recyclerView = recyclerView
        recyclerView.adapter = model.adapter
        swipeHelper = ItemTouchHelper(SwipeCallback(0, 0, model.adapter))
        // The helper is kept in a field so onStart can detach it from the list.
        swipeHelper.attachToRecyclerView(recyclerView)

        clearAllView.setOnClickListener { model.dismissAllNotifications() }
        replyEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendReplyText(replyEditText.text)
                true
            } else false
        }
        sendButton.setOnClickListener { sendReplyText(replyEditText.text) }
        dismissView.setOnClickListener { dismiss() }

        // View.setOnScrollChangeListener exists only from API 23. The shadow is selected whenever
        // the list can still scroll up, meaning it is not at the top.
        if (ApiLevels.isAtLeastMarshmallow) {
            recyclerView.setOnScrollChangeListener { _, _, _, _, _ ->
                scrollShadow.isSelected = recyclerView.canScrollVertically(-1)
            }
        }

        model.canClearAll.observeForever(onSwipeActionsChanged)

        // Key state changes arrive in onStateChanged.
        controller.notificationRepository.addListener(this)
    }

    private fun sendReplyText(text: CharSequence?) {
        // Null or empty text sends nothing and leaves the field as it is.
        if (text.isNullOrEmpty()) return

        // The reply goes to the model's current selection. If there is none, the field is still
        // cleared.
        val notification = model.selectedNotification.value
        notification?.sendReply(controller, text)
        replyEditText.setText("")

        controller.notificationHolder.hasPendingSelection()
    }

    private fun updateReply(notification: ReplyableNotification?) {
        // Returning early when the reply group's visibility and notification already match keeps
        // repeated emissions of the same selection from resetting the text, re-registering the text
        // watcher or reopening the keyboard.
        if (replyGroup.isVisible == (notification != null) && notification == replyNotification) return
        // A switch straight to another notification first saves and clears the previous one's reply.
        if (notification != null && replyGroup.isVisible) updateReply(null)

        replyGroup.isVisible = notification != null
        // On deselection the draft is saved to the notification holder, with the notification it
        // was written for, before the field is cleared, and the watcher is removed so that clearing
        // does not retint the send button.
        if (notification == null) {
            // The keyboard is hidden before the draft is read and saved.
            host.inputMethodManager.hideSoftInputFromWindow(replyEditText.windowToken, 0)
            notificationHolder.saveReplyText(model, replyEditText.text.toString(), replyNotification)
            replyNotification = null
            replyEditText.setText("")
            replyEditText.removeTextChangedListener(this)
            return
        }
        replyNotification = notification

        val sbnInfo = notification.sbnInfo
        val action = notification.getAction()

        // The outline width is a dimension rounded to whole pixels. Its colour comes from the
        // notification and depends on whether black is used as the dark theme.
        val useBlackText = ThemeSettings.useBlackAsDarkTheme(activity)
        ViewUtils.applyOutline(
            replyBox,
            ResourceUtils.getDimension(controller.context, R.dimen.notification_reply_edit_text_stroke_width).roundToInt(),
            sbnInfo.outlineColor(useBlackText)
        )

        // The saved draft is restored when it was written for this notification; the send button
        // state is then set from it directly, because setText runs before this panel is added as a
        // text watcher.
        val text = notificationHolder.replyText?.takeIf { it.notification == notification }?.text ?: ""
        replyEditText.setText(text)
        // The hint shows the notification action's title, or nothing when the action or its title
        // is null.
        replyEditText.hint = action?.title

        updateSendButton(text.isNotEmpty())

        // Only a focusable model takes focus and opens the keyboard, with the caret placed after
        // any restored draft.
        if (model.isFocusable) {
            replyEditText.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                val message = "hasFocus: $hasFocus"
            }
            replyEditText.isVisible = true
            replyEditText.requestFocus()
            host.inputMethodManager.showSoftInput(replyEditText, 1)
            replyEditText.setSelection(replyEditText.text.length)
        }

        // The watcher is added last so the setText above does not fire it. A switch runs
        // updateReply(null) first, which removes the watcher, so the panel is registered at most
        // once.
        replyEditText.addTextChangedListener(this)
    }

    private fun setClearAllVisible(visible: Boolean) {
        clearAllView.isVisible = visible
    }

    override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        rootView.visibility = View.VISIBLE

        val loc = IntArray(2)
        val displayPoint = model.displayPoint
        rootView.getLocationOnScreen(loc)

        // For example, with the root at screen y 100, a touch at y 1000, a 400 px background and a
        // 1000 px root: 900 − 200 = 700, which is clamped to max(0, 600), giving 600. A background
        // taller than the root always gets 0.
        val popupTop = getPopupTop(displayPoint.y - loc[1], backgroundContainer.height)
        // The first layout pass places the reply container and starts the reveal; later passes
        // only move the container to the newly computed top.
        if (!animationStarted) {
            replyContainer.y = popupTop.toFloat()
            animationStarted = true

            // The reveal is centred on the touched point in root coordinates. It grows from 0 to
            // the root's diagonal, which covers the whole root from any centre inside it.
            val revealAnim = ViewAnimationUtils.createCircularReveal(rootView, displayPoint.x - loc[0], displayPoint.y - loc[1], 0f,
                Math.hypot(rootView.width.toDouble(), rootView.height.toDouble()).toFloat())
                .setDuration(300).also {
                it.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {}
                    override fun onAnimationEnd(animation: Animator) {
                        animatingLayout = false
                        // Focus is requested again once the reveal finishes, because the reveal
                        // can begin before the view is ready for input.
                        if (model.isFocusable) replyEditText.requestFocus()
                    }
                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationStart(animation: Animator) {
                        // The background becomes visible only once the reveal actually starts.
                        backgroundContainer.visibility = View.VISIBLE
                        animatingLayout = true
                    }
                })
            }

            // Posting delays the start until after the current layout callback returns.
            Handler().post { revealAnim.start() }
        } else {
            backgroundContainer.visibility = View.VISIBLE
            // The popup moves only when the computed top differs from the background container's
            // current y.
            if (popupTop.toFloat() != backgroundContainer.y) {
                // While the reveal is still running, the container jumps to the target top
                // instead of starting a second animation that would compete with it.
                if (animatingLayout) {
                    replyContainer.y = popupTop.toFloat()
                } else {
                    // This uses the default animation duration, then focuses the reply field
                    // again.
                    replyContainer.animate()
                        .y(popupTop.toFloat())
                        .setListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                if (model.isFocusable) replyEditText.requestFocus()
                            }
                        })
                }
            }
        }
    }

    /**
     * Drag progress is ignored; only a completed dismissal matters.
     */
    override fun onDrag(elasticOffset: Float, elasticOffsetPixels: Float, rawOffset: Float, rawOffsetPixels: Float) {}

    private fun applyReplyContainerHeight(workspace: WorkspacePresenter) {
        val height = controller.settings.getWidth()
        // Setting the params again, rather than only mutating them, makes the view request a new
        // layout. The cast throws if the container's params are not FrameLayout ones.
        replyContainer.layoutParams = replyContainer.layoutParams.also {
            (it as FrameLayout.LayoutParams).height = height
        }
        recyclerView.requestLayout()
    }

    override fun onDragDismissed() {
        dismiss()
    }

    /** The popup's top: centred on the touched point, kept inside the screen. */
    private fun getPopupTop(y: Int, height: Int): Int =
        (y - height / 2).coerceIn(0, maxOf(0, rootView.height - height))

    override fun onDismiss() {
    }

    fun onBackPressed() {
        // The drag listener is removed after dismiss, so a drag cannot trigger a second
        // dismissal.
        dismiss()
        elasticLayout.removeDragListener(this)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    /**
     * Any non-empty text enables sending. Clearing the field disables it.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val length = s?.length ?: 0
        val isSendable = length != 0
        updateSendButton(isSendable)
    }

    /**
     * The tint and the enabled state come from the same flag, so a dimmed button is always a
     * disabled one.
     */
    private fun updateSendButton(isSendable: Boolean) {
        val color = ResourceUtils.getColor(
            replyEditText.context, when (isSendable) {
                true -> R.attr.onBackgroundColor
                false -> R.attr.onBackgroundSecondaryColor
            }
        )
        ViewUtils.tint(sendButton, color)
        sendButton.isEnabled = isSendable
    }

    override fun afterTextChanged(s: Editable?) {}

    override fun onStart() {
        // Any open reply is closed first, so its draft is saved while the model still holds the
        // selection.
        if (model.selectedNotification.value != null) {
            updateReply(null)
        }

        val fadeOut = AlphaAnimation(1.0f, 0f)
        fadeOut.duration = 100
        rootView.startAnimation(fadeOut)
        fadeOut.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}
            override fun onAnimationRepeat(animation: Animation?) {}
            // The list is detached and the root removed only after the 100 ms fade, so the fade
            // stays visible.
            override fun onAnimationEnd(animation: Animation?) {
                rootView.visibility = View.INVISIBLE
                // Detaching the swipe helper and adapter, and clearing the recycled views,
                // releases the item views from the model's adapter.
                swipeHelper.attachToRecyclerView(null)
                recyclerView.adapter = null
                recyclerView.recycledViewPool.clear()
                host.dialogRoot.removeView(rootView)
            }
        })
        fadeOut.start()

        // Unregistering happens at once, not at the fade's end, so no clicks, drags, scrolls or
        // model changes reach the panel while it fades.
        backgroundContainer.removeOnLayoutChangeListener(this)
        editView.setOnClickListener(null)
        clearAllView.setOnClickListener(null)
        sendButton.setOnClickListener(null)
        elasticLayout.removeDragListener(this)
        replyEditText.setOnEditorActionListener(null)
        dismissView.setOnClickListener(null)

        model.canClearAll.removeObserver(onSwipeActionsChanged)
        model.selectedNotification.removeObserver(onNotificationChanged)
        controller.notificationRepository.removeListener(this)
        if (ApiLevels.isAtLeastMarshmallow) {
            recyclerView.setOnScrollChangeListener(null)
        }
        // The base class runs only after this panel has released its own listeners.
        super.onStart()
    }

    /**
     * The caret is placed at the end. If the text watcher is registered, the send button updates
     * too.
     */
    fun setReplyText(text: CharSequence) {
        replyEditText.setText(text)
        replyEditText.setSelection(text.length)
    }

    override fun onStateChanged(key: ControllerKey, active: Boolean) {
        // Only updates for this panel's app reload its notification list.
        if (key == model.itemInfo.itemDescriptor) {
            // The active flag is not used: any state change for the matching key triggers the
            // reload.
            model.onNotificationsChanged(false)
        }
    }
}
