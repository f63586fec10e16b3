package app.purchase

import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.dialog.DialogFactory
import dralalio.launcher.util.SwitchCaseException

class OnboardingController(
    private val launcher: LauncherComponent,
    private val liveState: BillingManager)
    : EventTickListener {

    private val prefs = launcher.preferences
    private val notifier = launcher.stateStore

    // Load flags
    private var flags = if (FeatureFlags.isOnboardingEnabled()) {
        ONBOARDING_ALL
    } else {
        prefs.getLong("dralalio.launcher.key.ONBOARDING_FLAGS", ONBOARDING_ALL)
    }

    init {
        notifyPending()
    }

    private fun notifyPending() {
        // Announces only while at least one bit of PENDING_MASK (hide apps, notifications, left
        // alphabet, bundle, home gesture) is clear. With the default 952, the masked value is 184,
        // not 248, so the bundle step makes this fire.
        if (flags and PENDING_MASK != PENDING_MASK) {
            notifier.notifyChannel(Channel.LEFT_ALPHABET_ONBOARDING, this)
            notifier.notifyChannel(Channel.HIDE_APPS_ONBOARDING, this)
            notifier.notifyChannel(Channel.NOTIFICATION_ONBOARDING, this)
            notifier.notifyChannel(Channel.ONBOARDING_BUNDLE, this)
            notifier.notifyChannel(Channel.SEARCH_GESTURE_CHANGED, this)
            notifier.notifyChannel(Channel.FAMILIARIZE_ONBOARDING, this)
            notifier.notifyChannel(Channel.SETTINGS_ONBOARDING, this)
        }
    }

    private fun updateFlag(flag: Long, enabled: Boolean) {
        // A set bit marks a step as done. Setting a bit that is already set, or clearing one that
        // is already clear, returns early, so nothing is stored or announced.
        @Suppress("LocalVariableName") val new_flags: Long = if (flags and flag == flag) {
            if (enabled) return
            else flags and flag.inv()
        } else {
            if (enabled) flags or flag
            else return
        }
        flags = new_flags

        // Update flags
        val editor = prefs.edit()
        editor.putLong("dralalio.launcher.key.ONBOARDING_FLAGS", flags)
        editor.apply()

        // Only these two steps are announced individually when they change. The callers announce
        // the others through notifyPending.
        if (flag == ONBOARDING_NOTIFICATIONS) {
            notifier.notifyChannel(Channel.NOTIFICATION_ONBOARDING, this)
        } else if (flag == ONBOARDING_HIDE_APPS) {
            notifier.notifyChannel(Channel.HIDE_APPS_ONBOARDING, this)
        }
    }

    fun shouldShow(flag: Long): Boolean {
        // A step shows when any of its bits is still clear. A flag that includes ONBOARDING_PRO
        // also needs the user to be pro.
        return (flags and flag) != flag && (flag and ONBOARDING_PRO == 0L || liveState.proState.isPro)
    }

    override fun isEnabled(channel: Channel): Boolean {
        return when (channel) {
            Channel.HIDE_APPS_ONBOARDING -> shouldShow(ONBOARDING_HIDE_APPS)
            Channel.NOTIFICATION_ONBOARDING -> shouldShow(ONBOARDING_NOTIFICATIONS)
            Channel.LEFT_ALPHABET_ONBOARDING -> shouldShow(ONBOARDING_LEFT_ALPHABET)
            Channel.ONBOARDING_BUNDLE -> shouldShow(ONBOARDING_BUNDLE)
            Channel.SEARCH_GESTURE_CHANGED -> shouldShow(ONBOARDING_HOME_GESTURE)
            Channel.SETTINGS_ONBOARDING -> shouldShow(ONBOARDING_SETTINGS)
            Channel.FAMILIARIZE_ONBOARDING -> shouldShow(ONBOARDING_FAMILIARIZE)
            else -> throw SwitchCaseException(channel)
        }
    }

    override fun createStep(channel: Channel, listener: OnboardingDialog.DialogListener): OnboardingDialog {
        return when (channel) {
            Channel.HIDE_APPS_ONBOARDING -> OnboardingDialog(
                    listener, R.string.hide_apps_optimize_app_list,
                    buttonText = R.string.button_sure, icon = R.drawable.ic_clean_up_24dp,
                    onButtonClick = { _, _ -> listener.host.core.openTaskSwitcher() })
            Channel.NOTIFICATION_ONBOARDING -> OnboardingDialog(
                    listener, R.string.notification_onboarding_title,
                    buttonText = R.string.button_enable, icon = R.drawable.ic_message_24dp,
                    onButtonClick = { _, _ -> listener.host.notificationHelper.openNotificationSettings() })
            Channel.LEFT_ALPHABET_ONBOARDING -> OnboardingDialog(listener,
                    R.string.left_alphabet_onboarding_message, buttonText = R.string.button_okay,
                    icon = R.drawable.ic_arrow_back_24dp,
                    onButtonClick = { _, _ -> launcher.dialogManager.showDialog(DialogFactory { factory, host -> AlphabetOnboardingDialog(host, factory) })
                        addFlag(ONBOARDING_LEFT_ALPHABET) })
            Channel.ONBOARDING_BUNDLE -> OnboardingDialog(listener,
                    R.string.onboarding_bundle, buttonText = R.string.button_show_me_how,
                    icon = R.drawable.ic_light_bulb_24dp, onButtonClick = { _, _ ->
                addFlag(ONBOARDING_BUNDLE)

                launcher.wallpaperManager.logFirebaseEvent("onboarding_open_bundle")
                val bundleFlags = if (FeatureFlags.isOnboardingBundleEnabled()) {
                    BUNDLE_MASK
                } else {
                    // If nothing is saved, the default bundle is hide apps, notifications and left
                    // alphabet, which is 8 + 16 + 32 = 56.
                    launcher.saveSystem.getLong("onboarding_bundle_flags")
                            ?: (ONBOARDING_HIDE_APPS or ONBOARDING_NOTIFICATIONS or ONBOARDING_LEFT_ALPHABET)
                }

                var i = 1L
                while (i <= BUNDLE_MASK) {
                    // Clear the flags of the bundled steps so that they are shown again
                    if (i and BUNDLE_MASK == i && i and bundleFlags == i) {
                        // Clearing the flag also persists it, and for the notification and
                        // hide-apps steps it announces them.
                        updateFlag(i, false)
                    }

                    // i takes the powers of two 1, 2, 4 … 512. The next value, 1024, is greater
                    // than BUNDLE_MASK (824), so the loop ends. Only bits inside both masks are
                    // cleared.
                    i = i shl 1
                }

                notifyPending()
            })
            Channel.SEARCH_GESTURE_CHANGED -> OnboardingDialog(
                    listener, R.string.pref_search_gesture_change_message,
                    buttonText = R.string.button_great, icon = R.drawable.ic_arrow_upward_24dp,
                    onButtonClick = { _, _ ->
                        addFlag(ONBOARDING_HOME_GESTURE)
                        notifyPending()
                    })
            Channel.FAMILIARIZE_ONBOARDING -> OnboardingDialog(
                    listener, R.string.familiarize_onboarding_message,
                    buttonText = R.string.button_alright, icon = R.drawable.ic_trending_up_24dp,
                    onButtonClick = { _, _ -> addFlag(ONBOARDING_FAMILIARIZE) })
            Channel.SETTINGS_ONBOARDING -> OnboardingDialog(
                    listener, R.string.settings_onboarding_message,
                    buttonText = R.string.button_great, icon = R.drawable.settings_gear,
                    onButtonClick = { _, _ ->
                        launcher.backupManager.dispatcher.postAction(HomeAction.OPEN_SETTINGS)
                        addFlag(ONBOARDING_SETTINGS) })
            else -> throw SwitchCaseException(channel)
        }
    }

    fun addFlag(flag: Long) {
        updateFlag(flag, true)
    }

    /** The FAB setting changed: the home-gesture step follows HOME_SEARCH, pending steps are announced. */
    fun onFabChanged(screen: HomeScreen) {
        updateFlag(ONBOARDING_HOME_GESTURE, !prefs.getBoolean("dralalio.launcher.key.HOME_SEARCH", false))
        notifyPending()
    }

    fun refreshFlags(component: AppComponent) {
        // The gesture step is marked done when HOME_SEARCH is false, and is shown again when it is
        // true.
        updateFlag(ONBOARDING_HOME_GESTURE, !prefs.getBoolean("dralalio.launcher.key.HOME_SEARCH", false))
        // The hide-apps step counts as done while the home screen is visible.
        updateFlag(ONBOARDING_HIDE_APPS, component.gestureHandler.state.isHomeVisible)
        // Reset left-alphabet
        updateFlag(ONBOARDING_LEFT_ALPHABET, false)
        addFlag(ONBOARDING_BUNDLE)
        addFlag(ONBOARDING_NOTIFICATIONS)
        addFlag(ONBOARDING_SETTINGS)
        addFlag(ONBOARDING_FAMILIARIZE)
        notifyPending()
    }

    /**
     * Stores the current flags even when they did not change. This includes the feature-flag
     * default, which updateFlag never writes.
     */
    fun saveFlags() {
        val editor = prefs.edit()
        editor.putLong("dralalio.launcher.key.ONBOARDING_FLAGS", flags)
        editor.apply()
    }

    private companion object {
        const val ONBOARDING_PRO = 1L
        const val ONBOARDING_HIDE_APPS = 8L
        const val ONBOARDING_NOTIFICATIONS = 16L
        const val ONBOARDING_LEFT_ALPHABET = 32L
        const val ONBOARDING_BUNDLE = 64L
        const val ONBOARDING_HOME_GESTURE = 128L
        const val ONBOARDING_FAMILIARIZE = 256L
        const val ONBOARDING_SETTINGS = 512L

        // Flags used when none are stored: every step except the bundle
        const val ONBOARDING_ALL = 952L

        // Steps that are announced to the notifier while one of them is pending
        const val PENDING_MASK = 0xf8L

        // Steps that the bundle can show again
        const val BUNDLE_MASK = 0x338L
    }
}

// The tips' buttons reach the hide-apps list and the notification access settings through the card's listener.
private val AppComponent.core: OnboardingDialog.DialogListener get() = OnboardingDialog.DialogListener(this)

private val AppComponent.notificationHelper: OnboardingDialog.DialogListener get() = OnboardingDialog.DialogListener(this)

private fun OnboardingDialog.DialogListener.openTaskSwitcher() = openHideApps()
