package dralalio.launcher.notification

import android.app.Notification
import android.app.NotificationManager
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import dralalio.launcher.util.AndroidVersions

/**
 * Stores information about a notification ranking.
 *
 * @property canShowBadge whether the notification should have a bubble on app icons
 * @property isSuspended whether the notification is suspended because the app is paused
 * @property matchesInterruptionFilter whether the notification is not suppressed by do not disturb
 * @property channelId an ID of the notification channel
 * @property parentChannelId an ID of the parent notification channel, if exists
 * @property channelName user-visible name of the notification channel
 * @property hasUserSetImportance whether the notification's channel has importance set by the user
 * @property userSentiment whether this notification was classified as negative, neutral, or positive
 * @property smartReplies list of smart reply suggestions
 * @property smartActions list of smart action suggestions
 * @property importance importance of the notification
 *
 * @see NotificationListenerService.Ranking
 */
data class NotificationRankingInfo(
    val canShowBadge: Boolean,
    val isSuspended: Boolean,
    val matchesInterruptionFilter: Boolean,
    val channelId: String?,
    val parentChannelId: String?,
    val channelName: CharSequence?,
    val hasUserSetImportance: Boolean,
    val userSentiment: Int?,
    val smartReplies: List<CharSequence>,
    val smartActions: List<Notification.Action>,
    val importance: Int,
    /** The ranking was found for the notification (its key is set). */
    val isValid: Boolean = true,
    val isAmbient: Boolean = false,
    val shortcutInfo: android.content.pm.ShortcutInfo? = null,
) {
    /**
     * Fields the running platform version cannot supply get fixed defaults: badges allowed, not
     * suspended, no channel, no sentiment, and empty suggestion lists.
     */
    constructor(
        notification: StatusBarNotification,
        ranking: NotificationListenerService.Ranking
    ) : this(
        canShowBadge =
            if (AndroidVersions.isAtLeastOreo)
                ranking.canShowBadge()
            else
                true
        ,
        isSuspended =
            if (AndroidVersions.isAtLeastPie)
                ranking.isSuspended()
            else
                false
        ,
        matchesInterruptionFilter = ranking.matchesInterruptionFilter(),
        channelId =
            if (AndroidVersions.isAtLeastOreo)
                ranking.channel.id
            else
                null
        ,
        parentChannelId =
            if (AndroidVersions.isAtLeastAndroid11)
                ranking.channel.parentChannelId
            else
                null
        ,
        channelName =
            if (AndroidVersions.isAtLeastOreo)
                ranking.channel.name
            else
                null
        ,
        hasUserSetImportance =
            if (AndroidVersions.isAtLeastAndroid10)
                ranking.channel.hasUserSetImportance()
            else
                false
        ,
        userSentiment =
            if (AndroidVersions.isAtLeastPie)
                ranking.userSentiment
            else
                null
        ,
        smartReplies =
            if (AndroidVersions.isAtLeastAndroid10)
                ranking.smartReplies ?: emptyList()
            else
                emptyList()
        ,
        smartActions =
            if (AndroidVersions.isAtLeastAndroid10)
                ranking.smartActions ?: emptyList()
            else
                emptyList()
        ,
        importance =
            if (AndroidVersions.isAtLeastOreo)
                ranking.importance
            else
                importanceFromPriority(@Suppress("DEPRECATION") notification.notification.priority)
        ,
        isValid = ranking.key != null,
        isAmbient = AndroidVersions.isAtLeastOreo && ranking.isAmbient,
        shortcutInfo = if (AndroidVersions.isAtLeastAndroid11) ranking.conversationShortcutInfo else null,
    )

    /**
     * Smart replies and actions are compared only by count, so two rankings whose suggestions
     * differ in content but not in number are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NotificationRankingInfo) return false

        return smartActions.size == other.smartActions.size &&
                smartReplies.size == other.smartReplies.size &&
                canShowBadge == other.canShowBadge &&
                isSuspended == other.isSuspended &&
                matchesInterruptionFilter == other.matchesInterruptionFilter &&
                channelId == other.channelId &&
                parentChannelId == other.parentChannelId &&
                channelName == other.channelName &&
                hasUserSetImportance == other.hasUserSetImportance &&
                userSentiment == other.userSentiment &&
                importance == other.importance
    }

    /**
     * Uses the list sizes rather than their contents, matching equals so equal objects hash alike.
     */
    override fun hashCode(): Int {
        var result = canShowBadge.hashCode()
        result = 31 * result + isSuspended.hashCode()
        result = 31 * result + matchesInterruptionFilter.hashCode()
        result = 31 * result + (channelId?.hashCode() ?: 0)
        result = 31 * result + (parentChannelId?.hashCode() ?: 0)
        result = 31 * result + (channelName?.hashCode() ?: 0)
        result = 31 * result + hasUserSetImportance.hashCode()
        result = 31 * result + (userSentiment?.hashCode() ?: 0)
        result = 31 * result + smartReplies.size
        result = 31 * result + smartActions.size
        result = 31 * result + importance
        return result
    }

    companion object {
        /**
         * Converts legacy notification priority to importance.
         *
         * @see importance
         * @see Notification.priority
         */
        fun importanceFromPriority(priority: Int) = when(priority) {
            // Any priority value outside the known constants falls back to the lowest importance,
            // and both HIGH and MAX map to high importance.
            Notification.PRIORITY_MIN -> NotificationManager.IMPORTANCE_MIN
            Notification.PRIORITY_LOW -> NotificationManager.IMPORTANCE_LOW
            Notification.PRIORITY_DEFAULT -> NotificationManager.IMPORTANCE_DEFAULT
            Notification.PRIORITY_HIGH,
            Notification.PRIORITY_MAX -> NotificationManager.IMPORTANCE_HIGH
            else -> NotificationManager.IMPORTANCE_MIN
        }
    }
}
