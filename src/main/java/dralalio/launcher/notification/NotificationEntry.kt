/*
 * Wraps one posted StatusBarNotification with its ranking and derives what the launcher shows for
 * it: a layout type, media and conversation flags, dismissibility and colours. Binding has two
 * steps. getOrCreateState must store a BindingState before bind or bindActions runs, because bind
 * throws when none is cached; refreshState clears it so the next preparation rereads the
 * notification. The bind helpers fill a TileAdapter view holder from that state, recolour icons
 * only when the dark theme changes, and route chip clicks to pending intents or to reply handling
 * through the AppComponent session. Identity rests on the notification key, whose hash is cached
 * for equals, hashCode and matchesKey, while compareRecency, compareByTitle and compareTimes form
 * a tiered ordering.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.view.View
import androidx.core.text.PrecomputedTextCompat
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.util.ActivityAnimations
import dralalio.launcher.util.ApiLevels as BuildVersions
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.LightStatusBarHelper
import com.google.android.material.chip.Chip
import app.purchase.AppInfoItem as AppItem
import common.ColorContrast
import app.purchase.ControllerKey
import app.purchase.CrashReporter
import common.FeatureFlags
import dralalio.launcher.notification.SbnWrapper
import app.purchase.ThemingManager
import app.purchase.TileAdapter
import common.ensureChildCount
import common.getChildView
import common.getColor
import common.getDimenPx
import app.purchase.getScreenBounds
import common.resolveThemeColor
import common.withNewTaskFlags
import java.util.concurrent.atomic.AtomicReference

class NotificationEntry(

    val context: Context,
    val statusBarNotification: StatusBarNotification,
    val ranking: NotificationRankingInfo,
    val people: Collection<NotificationAction> = emptyList()
) {
    val notification: Notification = statusBarNotification.notification
    val extras = notification.extras
    val category = notification.category
    val template: String? = extras.getString(Notification.EXTRA_TEMPLATE)

    /**
     * Cached once, so equals, hashCode and key matching can compare an int before comparing the
     * full key string.
     */
    private val keyHash = getKey().hashCode()
    /**
     * True only for a group summary: the notification must carry a group and have
     * FLAG_GROUP_SUMMARY set, so a plain group member stays false.
     */
    private val hasGroup = notification.group != null && ((notification.flags and Notification.FLAG_GROUP_SUMMARY) == Notification.FLAG_GROUP_SUMMARY)
    /**
     * Any notification with FLAG_ONGOING_EVENT counts as not dismissible; isDismissible and
     * isOngoing both read this value.
     */
    val dismissible = (notification.flags and Notification.FLAG_ONGOING_EVENT) != Notification.FLAG_ONGOING_EVENT
    val sbnInfo = SbnWrapper(statusBarNotification)
    /** The package and user the notification belongs to: the key of its app's queue. */
    val appInfo = ControllerKey(statusBarNotification.packageName, statusBarNotification.user)
    fun isDismissible(): Boolean = dismissible
    val isOngoing: Boolean get() = !dismissible
    /**
     * Ranking importance. The ordering methods treat higher as better, and the layout and inline
     * decisions check it against MIN and HIGH.
     */
    private val priority = ranking.importance

    /**
     * Computed once at construction, so template, ranking, dismissible, priority and category must
     * be initialised above this line. Moving it earlier would read them before they are set.
     */
    private val layoutType: Int = computeLayoutType()
    private val contentHolderLazy = lazy { NotificationContent(this) }
    /**
     * Holds the prepared BindingState. It is null until getOrCreateState runs and becomes null
     * again after refreshState.
     */
    private val cachedState = AtomicReference<BindingState>()
    /**
     * Plain flag set by markHandled and read by isHandled; not atomic, unlike cachedState.
     */
    private var handled = false

    /**
     * Message-category notifications never count. Otherwise API 28 and up reads the
     * group-conversation boolean, API 24 to 27 only checks that a conversation title is present,
     * and older releases give false.
     */
    private val isConversation: Boolean = category != Notification.CATEGORY_MESSAGE && if (BuildVersions.isAtLeastPie) extras.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION) else if (BuildVersions.isAtLeastNougat) extras.containsKey(Notification.EXTRA_CONVERSATION_TITLE) else false
    /**
     * Counts as media if the template is MediaStyle, the category is transport, a media session is
     * attached, or the custom-view extra is set; the test runs through LauncherUtil's lazy wrapper
     * and isMedia reads it.
     */
    private val mediaLazy = LauncherUtil.instance.createLazy { template == "android.app.Notification\$MediaStyle" || category == Notification.CATEGORY_TRANSPORT || extras[Notification.EXTRA_MEDIA_SESSION] != null || extras.getBoolean("android.contains.customView", false) }

    /**
     * Keeps the same context and StatusBarNotification and swaps only ranking or people.
     * expandGroup uses this to attach the grouped entries.
     */
    constructor(other: NotificationEntry, ranking: NotificationRankingInfo = other.ranking, people: Collection<NotificationAction> = other.people) : this(other.context, other.statusBarNotification, ranking, people)

    /**
     * The channel argument picks the settings action. True uses the app action and passes the
     * channel id both as a fragment-key extra and inside a show-fragment-args bundle; false uses
     * the channel action with EXTRA_CHANNEL_ID. The package is always added, the activity starts
     * in a new task with a scale-up from view when one is given, and launch failures are reported
     * to CrashReporter, not thrown.
     */
    fun openSettings(view: View? = null, channel: Boolean = true) {
        val channelId = this.ranking.channelId
        val action = if (channel) Settings.ACTION_APP_NOTIFICATION_SETTINGS else Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
        val intent = Intent(action).apply {
            if (channel) {
                putExtra(":settings:fragment_args_key", channelId)
                val b = Bundle()
                b.putString(":settings:fragment_args_key", channelId)
                putExtra(":settings:show_fragment_args", b)
            } else
                putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
            putExtra(Settings.EXTRA_APP_PACKAGE, sbnInfo.packageName)
        }
        intent.withNewTaskFlags()
        intent.sourceBounds = if (view != null) view.getScreenBounds() else null
        val scaleUp = ActivityAnimations.makeScaleBundle(view) ?: ActivityAnimations.makeDefaultBundle(context)
        try {
            context.startActivity(intent, scaleUp)
        } catch (e: ActivityNotFoundException) {
            CrashReporter.instance.reportActivityNotFound(context)
        } catch (e: Exception) {
            CrashReporter.instance.report(context, e)
        }
    }

    /**
     * Always true, so the gates in bindPreview depend only on whether text is present.
     */
    private fun isReplyEnabled() = true

    /**
     * Requires a BindingState already stored by getOrCreateState and throws
     * IllegalArgumentException without one. The tint step runs first so state.textColor is current
     * before bindChips copies it onto the action chips.
     */
    fun bind(component: AppComponent, holder: TileAdapter.NotificationActionsViewHolder, skipReplyAction: Boolean)
    {
        val state = cachedState.get() ?: throw IllegalArgumentException("Failed requirement.".toString())
        applyIconTint(holder.itemView.context, state)
        bindText(holder, state)
        bindImages(holder, state)
        bindChips(component, holder, state, skipReplyAction)
    }

    private fun bindChips(component: AppComponent, holder: TileAdapter.NotificationActionsViewHolder, state: BindingState, skipReplyAction: Boolean) {
        val actions = state.actions
        val replyAction = state.replyAction
        // the reply action is left out of the action chips when requested
        val offset = if (replyAction != null && skipReplyAction) 1 else 0
        val chips = holder.chipGroup

        // With skipReplyAction and a reply action present, the first entry of actions is skipped,
        // so the reply is expected at index 0. Example: three actions and a reply with two choices
        // give actionSize 2, choiceSize 2, size 4; chips 0 and 1 show actions[1] and actions[2],
        // and chips 2 and 3 show choices[0] and choices[1].
        val actionSize = actions.size - offset
        val choiceSize = replyAction?.choices?.size ?: 0
        val size = actionSize + choiceSize
        val itemContext = holder.itemView.context

        // Missing chips are created with the component's font; existing chips are reused and
        // rebound below.
        ensureChildCount(chips, size) {
            Chip(itemContext).apply {
                typeface = component.textProvider.fontSet.getTypeface(true, true)
            }
        }
        // The index decides the chip's kind: below actionSize it is an action chip, from
        // actionSize on it is a reply-choice chip.
        for (i in 0..chips.childCount - 1) {
            if (i < actionSize) {
                val action = actions[i + offset]
                val chip = getChildView(chips, i) as Chip
                chip.text = action.label
                chip.tag = action
                chip.chipIcon = action.icon
                // Action chips take the state's text colour and chip background and have no
                // stroke.
                chip.chipStrokeWidth = 0f
                chip.setTextColor(state.textColor)
                chip.setChipBackgroundColor(state.chipBackgroundColor)

                // Clicks go through openAction, which may turn the click into reply handling.
                chip.setOnClickListener {
                    openAction(component, state, action, it)
                }
            } else {
                val reply = replyAction!!.choices

                // Reply chips use theme colours and a stroke width from dimensions instead of the
                // notification's colours, and clear any icon left from earlier use as an action
                // chip.
                val bg = ColorStateList.valueOf(resolveThemeColor(chips.context, R.attr.backgroundColor))
                val strokeWidth: Float = getDimenPx(context, R.dimen.notification_reply_chip_stroke_width)
                val choiceIndex = i - actionSize
                val choice: CharSequence = reply[choiceIndex]
                val chip = getChildView(chips, i) as Chip
                chip.text = choice
                chip.tag = choice
                chip.chipIcon = null
                chip.chipStrokeWidth = strokeWidth
                chip.setTextColor(resolveThemeColor(chips.context, R.attr.onBackgroundSecondaryColor))
                chip.setChipBackgroundColor(bg)

                chip.setOnClickListener {
                    // Sends the chip's current text as the reply through the session.
                    component.session.sendReply(replyAction, chip.text)
                }
            }
        }
    }

    /**
     * The big picture fills iconView and the large icon fills holder.bigPicture; each view is
     * hidden when its drawable is null, and expandedView is always hidden here.
     */
    private fun bindImages(holder: TileAdapter.NotificationActionsViewHolder, state: BindingState) {
        val bigPic = state.bigPicture
        val largeIcon = state.largeIcon
        val text = state.text
        val isPic = bigPic != null
        val isLarge = largeIcon != null
        val hasText = text.isNotEmpty()
        val iconView = holder.iconView
        if (isPic) {
            iconView.visibility = View.VISIBLE
            iconView.setImageDrawable(bigPic)
        } else {
            iconView.visibility = View.GONE
        }
        val expandedView = holder.expandedView
        expandedView.visibility = View.GONE
        val contentView = holder.contentText
        if (hasText) {
            contentView.visibility = View.VISIBLE
            // The text is measured in the background by PrecomputedTextCompat with the view's own
            // metrics, and the view applies the result when it lays out.
            contentView.setTextFuture(
                PrecomputedTextCompat.getTextFuture(text,
                    contentView.textMetricsParamsCompat, null)
            )
        } else {
            contentView.visibility = View.GONE
        }
        val bigPicture = holder.bigPicture
        if (!isLarge)
            bigPicture.visibility = View.GONE
        else {
            bigPicture.visibility = View.VISIBLE
            bigPicture.setImageDrawable(largeIcon)
        }
    }

    /**
     * Shows state.title and falls back to contentHolder.title when that is null or empty; the
     * title view is hidden only when both are empty.
     */
    private fun bindText(holder: TileAdapter.NotificationActionsViewHolder, state: BindingState) {
        val title = state.title
        val text = contentHolder.title
        val icon = state.icon
        val noTitle = title.isNullOrEmpty()
        val noText = text.isNullOrEmpty()
        val titleView = holder.titleText
        if (noTitle && noText) {
            titleView.visibility = View.GONE
        } else {
            titleView.visibility = View.VISIBLE
            titleView.text = if (noTitle) text else title
        }
        // The conversation title and its divider are bound separately by bindTitle.
        bindTitle(holder)
        val smallIcon = holder.smallImage
        // The small icon shows only when there is no big picture and the state has an icon.
        if (state.bigPicture == null && icon != null) {
            smallIcon.visibility = View.VISIBLE
            smallIcon.setImageDrawable(icon)
        } else {
            smallIcon.visibility = View.GONE
        }
    }

    /**
     * Returns 0 for a template outside styleClassNames, 1 for compact cases, 2 by default and 3
     * for messaging; a null template counts as known. Example: BigTextStyle, a valid non-ambient
     * ranking, dismissible, default importance, no shortcut and category email give 2; category
     * progress instead gives 1; a shortcut gives 3.
     */
    private fun computeLayoutType(): Int {
        val styleClass = template
        if (styleClass == null || styleClass in styleClassNames) {
            // Invalid or ambient rankings, ongoing notifications and MIN importance all end at 1.
            if (ranking.isValid && !ranking.isAmbient) {
                val minImportance = (priority == NotificationManager.IMPORTANCE_MIN)
                if (dismissible && !minImportance) {
                    // A shortcut decides the result before the category is checked.
                    if (ranking.shortcutInfo != null) {
                        return 3
                    }
                    return when (category) {
                        Notification.CATEGORY_MESSAGE -> 3
                        in systemCategories -> 1
                        else -> 2
                    }
                }
                return 1
            }
            return 1
        }
        return 0
    }

    /**
     * Recolouring is skipped while the stored darkMode still matches the current theme, so
     * repeated binds do no extra work.
     */
    private fun applyIconTint(context: Context, state: BindingState) {
        val dark = ThemingManager.isDarkTheme(context)
        if (state.darkMode != dark) {
            bindIcon(context, state)
        }
    }

    private fun isAutoCancel() = (notification.flags and Notification.FLAG_AUTO_CANCEL) != 0

    /**
     * Records the theme, then derives text colour, icon tint and icon colour; iconColor is
     * computed from textColor, so it must be set after it.
     */
    private fun bindIcon(context: Context, state: BindingState) {
        val dark = ThemingManager.isDarkTheme(context)
        state.darkMode = dark
        state.textColor = resolveIconColor(dark)
        state.iconTint = if (dark) ColorStateList.valueOf(getColor(this.context, R.color.background_secondary_dark)) else state.defaultTint
        state.iconColor = LightStatusBarHelper.tintFor(state.icon, state.textColor)
    }

    /**
     * A dark theme uses a fixed on-background colour. A light theme uses accentColor, or a default
     * icon colour when accentColor is 0.
     */
    fun resolveIconColor(dark: Boolean) : Int = if (dark) getColor(context, R.color.on_background_dark) else if (accentColor != 0) accentColor else getColor(context, R.color.notification_icon_default_color)

    /**
     * Fires the content intent, or the full-screen intent when there is none, and returns whether
     * it was sent. On success an auto-cancel notification is cancelled as an interaction, which
     * removes ongoing ones too; on failure the missing activity is reported.
     */
    fun onContentClick(component: AppComponent, view: View): Boolean {
        val success = LauncherUtil.instance.sendPendingIntentSilently(context, view, notification.contentIntent ?: notification.fullScreenIntent, null)
        if (success) {
            if (isAutoCancel()) {
                cancelIfDismissible(component, true)
            }
        } else {
            CrashReporter.instance.reportActivityNotFound(context)
        }
        return success
    }

    /**
     * False when the content has no conversation info.
     */
    fun isActiveAt(time: Long): Boolean = contentHolder.conversationInfo?.isActiveAt(time) ?: false

    /**
     * An action whose sourceAction equals the reply action's is passed to the session as a reply
     * instead of being fired as an intent.
     */
    private fun openAction(component: AppComponent, state: BindingState, action: NotificationAction, view: View): Boolean
    {
        val transfer = state.replyAction?.takeIf { action.sourceAction == it.sourceAction }
        return if (transfer != null) {
            component.session.handleReply(transfer)
        } else {
            LauncherUtil.instance.sendPendingIntentSilently(context, view, action.pendingIntent)
        }
    }

    /**
     * Ongoing notifications are cancelled only when fromInteraction is true; otherwise this
     * returns false without calling the notifier.
     */
    fun cancelIfDismissible(component: AppComponent, fromInteraction: Boolean): Boolean {
        return if (dismissible || fromInteraction)
            component.notifier.cancel(this)
        else
            false
    }

    val isMedia: Boolean get() = mediaLazy.value

    val isConversationFlag: Boolean get() = isConversation

    /**
     * True for any nonzero layout type, meaning the template was recognised.
     */
    fun hasLayout(): Boolean = layoutType > 0

    fun isMessagingLayout(): Boolean = layoutType == 3

    /**
     * getLargeIcon exists only from API 23, so earlier releases report false.
     */
    val hasLargeIcon: Boolean get() = BuildVersions.isAtLeastMarshmallow && notification.getLargeIcon() != null

    /**
     * Shows the conversation title and its divider together, or hides both when the title is null
     * or empty.
     */
    fun bindTitle(holder: TileAdapter.NotificationPreviewViewHolder) {
        val title = conversationTitle
        val hasTitle = !title.isNullOrEmpty()
        holder.timeDivider.visibility = if (hasTitle) View.VISIBLE else View.GONE
        val titleView = holder.timeText
        if (hasTitle) {
            titleView.visibility = View.VISIBLE
            titleView.text = title
        } else {
            titleView.visibility = View.GONE
        }
    }

    /**
     * The title line is always the app's display name. The content text goes to expandedView, and
     * the subtext goes to contentText, limited to three lines for the messaging layout and one
     * otherwise.
     */
    fun bindPreview(item: AppItem, holder: TileAdapter.NotificationPreviewViewHolder) {
        val content = contentHolder
        val text = content.text
        val subText = content.subText
        bindTitle(holder)
        holder.titleText.text = item.getDisplayName()
        val showText = isReplyEnabled() && !text.isNullOrEmpty()
        val showSubText = isReplyEnabled() && subText.isNotEmpty()
        val textView = holder.expandedView
        if (showText) {
            textView.visibility = View.VISIBLE
            textView.text = text
        } else {
            textView.visibility = View.GONE
        }
        val subTextView = holder.contentText
        if (showSubText) {
            subTextView.visibility = View.VISIBLE
            val lines = if (isMessagingLayout()) 3 else 1
            // maxLines is written only when it changes, since setting it requests a new layout.
            if (subTextView.maxLines != lines) {
                subTextView.maxLines = lines
            }
            subTextView.text = subText
        } else {
            subTextView.visibility = View.GONE
        }
    }

    /**
     * The state's claimed flag lets only the first call per prepared state look up group entries;
     * later calls return null. Matching uses the state's text, the when time and the context, and
     * a match returns a copy of this entry whose people are the found entries.
     */
    fun expandGroup(): NotificationEntry? {
        val state = getOrCreateState()
        if (state.claimed.getAndSet(true)) return null
        val entries = NotificationGrouper.instance.findGroupEntries(state.text, getWhen(), context)
        return if (entries.isEmpty()) null else NotificationEntry(this, people = entries)
    }

    private fun getSortKey(): String? = notification.sortKey
    val groupKey get() = notification.group
    val largeIconDrawable: Drawable?
        get() = if (BuildVersions.isAtLeastMarshmallow) {
            notification.getLargeIcon()?.loadDrawable(context)
        } else null

    /** Drops the prepared binding state, so the next bind prepares it again from the notification. */
    fun refreshState() {
        cachedState.set(null)
    }

    fun bindActions(component: AppComponent, holder: TileAdapter.NotificationActionsViewHolder, skipReplyAction: Boolean) =
        bind(component, holder, skipReplyAction)

    /** The long-press menu: the app's or this channel's notification settings. */
    fun showPopup(view: View) {
        val popup = android.widget.PopupMenu(view.context, view)
        popup.menu.add(0, 0, 0, R.string.notification_settings_app)
        popup.menu.add(0, 1, 1, R.string.notification_settings_channel)
        popup.setOnMenuItemClickListener { openSettings(view, it.itemId == 0); true }
        popup.show()
    }

    fun markHandled() {
        handled = true
    }

    fun isHandled(): Boolean = handled

    fun getWhen(): Long = notification.`when`

    /**
     * Callers pass the key and its precomputed hash; the int check rejects most mismatches before
     * any string comparison.
     */
    fun matchesKey(key: String, keyHash: Int): Boolean = this.keyHash == keyHash && getKey() == key

    fun getKey(): String = statusBarNotification.key

    private fun isSameKey(other: NotificationEntry): Boolean = this.keyHash == other.keyHash && getKey() == other.getKey()

    /**
     * Returns true when this entry should rank ahead of other. An entry with a group key beats one
     * without, and two entries without one return false at once. Different keys order by
     * descending string comparison; equal keys prefer a group summary, then fall through to
     * compareByTitle.
     */
    fun compareRecency(other: NotificationEntry): Boolean {
        val key1 = groupKey
        val key2 = other.groupKey
        if (key1 == null || key2 == null) {
            return key1 != null
        }
        val compare = key1.compareTo(key2)
        if (compare != 0) {
            return compare > 0
        }
        val grouped1 = hasGroup
        val grouped2 = other.hasGroup
        if (grouped1 && !grouped2) {
            return true
        }
        if (!grouped1 && grouped2) {
            return false
        }
        return compareByTitle(other)
    }

    /**
     * Higher importance wins first. Next, a present sort key beats a missing one, and if either
     * key is missing the result is decided there; otherwise the lexicographically smaller key
     * wins. Equal keys go on to compareTimes.
     */
    fun compareByTitle(other: NotificationEntry): Boolean {
        if (priority != other.priority) {
            return priority > other.priority // higher is better
        }
        val key1 = getSortKey()
        val key2 = other.getSortKey()
        if (key1 == null || key2 == null) {
            return key1 != null
        }
        val compare = key1.compareTo(key2)
        if (compare != 0) {
            return compare < 0 // lower is better
        }
        return compareTimes(other)
    }

    fun ignoreId(id: Int?) {}
    fun ignoreTimestamp(time: Long?) {}

    /**
     * Last tier: the larger layout type, then importance, then the later when timestamp; a tie on
     * all of them gives false.
     */
    private fun compareTimes(other: NotificationEntry): Boolean {
        if (layoutType != other.layoutType) {
            return layoutType > other.layoutType // higher is better
        }
        if (priority != other.priority) {
            return priority > other.priority // higher is better
        }
        // higher is better
        return getWhen() > other.getWhen()
    }

    /**
     * Compares only the counts of smart replies and smart actions in the two rankings, not their
     * contents.
     */
    fun hasSameActionCounts(other: NotificationEntry): Boolean = ranking.smartReplies.size == other.ranking.smartReplies.size && ranking.smartActions.size == other.ranking.smartActions.size

    val isGrouped: Boolean get() = hasGroup

    /**
     * Ongoing notifications are never inline, and with the new-style flag every dismissible one
     * is. Otherwise high importance is excluded, and only uncategorised or social, recommendation
     * or promo notifications qualify.
     */
    fun shouldShowInline(): Boolean {
        if (!dismissible) return false
        if (FeatureFlags.instance.shouldUseNewStyle()) return true
        if (priority == NotificationManager.IMPORTANCE_HIGH) return false
        return category == null || category in conversationCategories
    }

    fun isSameEntry(other: NotificationEntry): Boolean = this === other || isSameKey(other)

    val isMultiLine: Boolean get() = layoutType > 1
    private val conversationTitle: CharSequence? get() = contentHolder.conversationInfo?.title

    /**
     * Stricter than isSameEntry: the post time and ranking must also match, so a repost under the
     * same key with a new post time counts as different.
     */
    fun isSameNotification(other: NotificationEntry): Boolean = this === other || isSameKey(other) && getPostTime() == other.getPostTime() && ranking == other.ranking

    fun getPostTime(): Long = statusBarNotification.postTime

    val contentHolder get() = contentHolderLazy.value

    override fun toString(): String = "${contentHolder.title}: ${contentHolder.text} - ${contentHolder.subText}"

    val accentColor: Int get() = ColorContrast.instance.ensureContrast(notification.color, Color.WHITE, true, 3.0)

    /**
     * Returns the stored state or creates one; compareAndSet stores the new state only if the slot
     * is still empty.
     */
    fun getOrCreateState(): BindingState {
        val current: BindingState? = cachedState.get()
        if (current != null) return current
        val created = BindingState(this)
        cachedState.compareAndSet(null, created)
        return created
    }

    /**
     * Equality and hashCode follow the notification key alone, so entries that differ in ranking
     * or post time are still equal.
     */
    override fun equals(other: Any?): Boolean = this === other || other is NotificationEntry && isSameKey(other)

    override fun hashCode(): Int = keyHash

    companion object {

        private val conversationCategories = setOf(Notification.CATEGORY_SOCIAL, Notification.CATEGORY_RECOMMENDATION, Notification.CATEGORY_PROMO)
        /**
         * CATEGORY_PROMO is in both sets, so promo notifications get the compact layout in
         * computeLayoutType yet can still show inline.
         */
        private val systemCategories = setOf(Notification.CATEGORY_PROMO, Notification.CATEGORY_SYSTEM, Notification.CATEGORY_PROGRESS, Notification.CATEGORY_ERROR, Notification.CATEGORY_SERVICE)
        /**
         * Template names that computeLayoutType accepts; any other non-null template, such as
         * MediaStyle, gives layout type 0.
         */
        private val styleClassNames = setOf("android.app.Notification\$Style",
            "android.app.Notification\$MessagingStyle",
            "android.app.Notification\$BigTextStyle",
            "android.app.Notification\$InboxStyle",
            "android.app.Notification\$BigPictureStyle")

    }
}
