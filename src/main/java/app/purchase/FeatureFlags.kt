package app.purchase

/**
 * Build-time switches of the app, one object for every caller (notifications, weather, shortcuts).
 */
object FeatureFlags {
    val instance get() = this

    /** Low-priority notifications may be batched (the pref still decides). */
    const val isNotificationBatchingEnabled = true

    /** A 5 s / 10 s batching window instead of 10:00-19:00, for trying the batcher out. */
    const val isFixedScheduleEnabled = false

    /** The long-press popup on notification tiles. */
    object notificationPopup {
        const val isEnabled = true
    }

    /** The home FAB's actions and its options popup (off: the FAB only brings home back). */
    fun isFabActionsEnabled() = true

    /** Hides the swipe-action editor of the actions popup. */
    fun isSwipeActionEditorHidden() = false

    const val isWeatherCacheDisabled = false

    const val isDynamicPreviewEnabled = false

    fun isNotificationListenerEnabled() = true

    /** Every dismissible notification counts as inline (not only low-importance ones). */
    fun shouldUseNewStyle() = false

    fun isDragEnabled() = true

    /** The leisure/media app categories in the features settings. */
    const val categorization = true

    fun isRateEnabled() = true

    fun isCreditsEnabled() = true

    /** Media suggestion cards without a connected audio device. */
    fun isMediaSuggestionsEnabled() = false

    /** Debug switches: every onboarding tip / every bundled tip is shown. */
    fun isOnboardingEnabled() = false
    fun isOnboardingBundleEnabled() = false

    /** Calendar preview events instead of the provider's (demo), with a simulated slow load. */
    const val isCalendarPreviewEnabled = false
    const val isCalendarPreviewDelayed = false
    const val previewDisabled = false

    /** Fixed demo output of the clock. */
    object demo {
        fun isDemoTime() = false
        fun isDemoText() = false
    }
}

/** Conversation notifications are grouped by person (off: every app notification is actionable). */
object ConversationNotifications {
    fun isEnabled() = false
}
