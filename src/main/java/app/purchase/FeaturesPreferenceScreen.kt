/*
 * Builds the "features" settings page as a nested preference screen. It is attached to the parent
 * builder and holds switches, action rows, category headers and help links. Some rows appear only
 * under feature flags, an API level or lock-screen support, and several rows check for pro before
 * they open a page or accept a change. The notification-dots switch is kept in step with the
 * system's notification-listener access, and the home-search switch with its stored value.
 * buildScreen must run before onResume or onSharedPreferenceChanged, because both dereference
 * switch references that only buildScreen sets.
 */
package app.purchase

import android.content.Intent
import android.content.SharedPreferences
import android.provider.Settings
import de.Maxr1998.modernpreferences.Preference as ActionPreference
import de.Maxr1998.modernpreferences.PreferenceScreen
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.lock_screen.LockScreen
import dralalio.launcher.notification.NotificationListener
import dralalio.launcher.shortcut.AddShortcutPage
import dralalio.launcher.util.ApiLevels
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.UrlOpener as UrlUtils
import de.Maxr1998.modernpreferences.preferences.CategoryHeader
import de.Maxr1998.modernpreferences.preferences.SwitchPreference
import de.Maxr1998.modernpreferences.preferences.TwoStatePreference

class FeaturesPreferenceScreen(appComponent: AppComponent) : BaseSettingsScreen(appComponent, "KEY_SCREEN_FEATURE") {
    override val screenKey: String get() = "pref_screen_features"

    /** Notification-listener access, which the notification dots switch mirrors. */
    private val AppComponent.notificationAccess get() = object {
        // The setting is checked for NotificationListener at each call. The property getter also
        // builds a fresh object on every access, so nothing is cached and each check re-reads the
        // current access state.
        fun isGranted() = LauncherUtil.isServiceEnabledInSecureSettings(
            context, NotificationListener::class.java, "enabled_notification_listeners")

        // Opens the system page where the user grants listener access; FLAG_ACTIVITY_NEW_TASK lets
        // the start work from a context that is not an Activity.
        fun requestAccess() = context.startActivity(
            Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Both references stay null until buildScreen runs; the `!!` uses in the sync and change
     * handlers throw if those run first.
     */
    private var notificationDotsPref: SwitchPreference? = null
    private var homeSearchPref: SwitchPreference? = null

    /**
     * Makes the switch show the real access state rather than the stored value. It returns early
     * when they already agree, so no needless rebind happens. Otherwise it sets the state and
     * requests a rebind so the visible row redraws. Example: access is revoked in system settings
     * while the switch shows on, so isGranted is false, checked is set to false and the row is
     * rebound.
     */
    private fun syncNotificationDotsPref() {
        val enabled = appComponent.notificationAccess.isGranted()
        notificationDotsPref!!.let {
            if (it.checked == enabled) return
            it.checked = enabled
            it.requestRebind()
        }
    }

    /**
     * Resuming covers coming back from the listener-settings page that requestAccess opens, so a
     * grant or revoke made there shows up at once.
     */
    override fun onResume() {
        super.onResume()
        syncNotificationDotsPref()
    }

    override fun buildScreen(builder: PreferenceScreen.Builder): PreferenceScreen {
        // The nested screen is keyed by the base class's preferenceKey, and its summary switches
        // to the v2 text when searchEnabled.
        val category = preferenceKey
        val screen = PreferenceScreen.Builder(builder, category).apply {
            titleRes = R.string.pref_category_features
            summaryRes = if (searchEnabled) R.string.pref_category_features_summary_v2 else R.string.pref_category_features_summary
            iconRes = R.drawable.ic_round_star_border_24dp
        }

        // Notification dots: the switch mirrors whether notification access is granted; a mismatching toggle requests access instead.
        screen.addPreference(SwitchPreference("dralalio.launcher.key.NOTIFICATION_DOTS").apply {
            defaultValue = false
            titleRes = R.string.pref_notifications
            if (searchEnabled) {
                summaryRes = R.string.notification_onboarding_title
            }
            iconRes = R.drawable.ic_message_24dp
            // Worked case: access is not granted and the user turns the switch on, so false
            // differs from true. Settings open and the change is rejected, and the switch stays
            // off until onResume syncs it after access is granted. Turning it off while access is
            // granted also sends the user to settings.
            checkedChangeListener = TwoStatePreference.OnCheckedChangeListener { _, _, newValue ->
                // Accept the change only if it matches the access state, otherwise ask for notification access
                if (appComponent.notificationAccess.isGranted() == newValue) true
                else {
                    appComponent.notificationAccess.requestAccess()
                    false
                }
            }
            // The switch is kept so syncNotificationDotsPref can update it later.
            notificationDotsPref = this
        })

        // Hidden apps
        screen.addPreference(ActionPreference("KEY_HIDDEN_APPS").apply {
            titleRes = R.string.category_blacklist
            if (searchEnabled) {
                summaryRes = R.string.hide_apps_optimize_app_list
            }
            iconRes = R.drawable.ic_eye_crossed_24dp
            // Replaces the current settings page with the blacklist page and then closes this
            // screen.
            clickListener = ActionPreference.OnClickListener { _, _ ->
                appComponent.settings.updateScreen(BlacklistScreen(appComponent))
                close()
                false
            }
        })

        // The batching switch is added only while the feature flag is on.
        if (FeatureFlags.isNotificationBatchingEnabled) {
            // Low priority notifications
            screen.addPreference(SwitchPreference("dralalio.launcher.key.BATCH_LOW_PRIORITY_NOTIFICATIONS").apply {
                defaultValue = false
                titleRes = R.string.pref_batch_low_priority_notifications_title
                iconRes = R.drawable.ic_clock_24dp
            })
        }

        // Leisure
        if (FeatureFlags.categorization) {
            // Edit leisure apps
            screen.addPreference(ActionPreference("KEY_EDIT_LEISURE").apply {
                titleRes = R.string.app_category_leisure
                summaryRes = R.string.app_category_leisure_description
                iconRes = R.drawable.ic_umbrella_24dp
                // Non-pro users get a purchase flow anchored to the clicked row's view; pro users
                // are taken to the leisure editing page instead.
                clickListener = ActionPreference.OnClickListener { _, holder ->
                    val view = holder.itemView
                    if (!appComponent.billingManager.proState.isPro) {
                        appComponent.billingManager
                            .startPurchase(view, LoadSource.UNKNOWN)
                    } else {
                        appComponent.settings.updateScreen(
                                EditLeisurePage(appComponent))
                        close()
                    }
                    false
                }
            })
        }

        // Gestures and shortcut category
        screen.addPreference(CategoryHeader("KEY_FEATURES_CATEGORY_GENERAL").apply {
            titleRes = R.string.pref_category_gestures_and_shortcuts
        })

        // Add shortcut
        screen.addPreference(ActionPreference("KEY_ADD_SHORTCUT").apply {
            titleRes = R.string.pref_add_shortcut
            if (searchEnabled) {
                summaryRes = R.string.pref_add_shortcut_description
            }
            iconRes = R.drawable.ic_link_24dp
            clickListener = ActionPreference.OnClickListener { _, _ ->
                appComponent.settings.updateScreen(
                        AddShortcutPage(appComponent))
                close()

                false
            }
        })

        // Lock screen
        if (appComponent.lockScreen.isSupported()) {
            screen.addPreference(SwitchPreference("dralalio.launcher.key.LOCK_SCREEN_ACTION_ENABLED").apply {
                titleRes = R.string.pref_lock_screen_implementation

                val description = appComponent.context.getString(R.string.pref_lock_screen_implementation_summary)
                // Where the lock screen needs root, the summary becomes the root_required text
                // joined to the description through the concatenation_dot format. Otherwise it is
                // the description alone.
                summary = when {
                    LockScreen.isAvailableWithoutRoot() -> description
                    else -> appComponent.context.getString(R.string.concatenation_dot, appComponent.context.getString(R.string.root_required), description)
                }

                iconRes = R.drawable.ic_power_settings_24dp
                // Gates the switch behind a purchase, with the summary string in the pro prompt.
                onCheckedChangeRequirePro(this, R.string.pref_lock_screen_implementation_summary)
            })
        }

        // Google button
        screen.addPreference(SwitchPreference("dralalio.launcher.key.GOOGLE_BUTTON").apply {
            titleRes = R.string.pref_google_button
            summaryRes = R.string.pref_google_button_summary
            // Turning the switch on shows an informational dialog first. Both directions log an
            // analytics event, and returning true always accepts the change.
            checkedChangeListener = TwoStatePreference.OnCheckedChangeListener { _, _, newValue ->
                if (newValue) {
                    appComponent.dialogManager.show {
                        setMessageRes(R.string.pref_google_button)
                        setTitleResChecked(R.string.dialog_google_button_text)
                        setButtonResources(R.string.button_okay)
                    }
                }
                appComponent.analytics.logFirebaseEvent(if (newValue) "google_button_enabled" else "google_button_disabled")
                true
            }
        })

        // Home search
        screen.addPreference(SwitchPreference("dralalio.launcher.key.HOME_SEARCH").apply {
            titleRes = R.string.pref_search_gesture
            summaryRes = R.string.pref_search_gesture_summary
            // The switch is kept so onSharedPreferenceChanged can match it to the stored value.
            homeSearchPref = this
        })

        // Sesame integration: the switch shows whether it is active; a change goes through the
        // integration's dialog, which asks for pro and sets the switch once the change is done.
        screen.addPreference(SwitchPreference("KEY_SESAME_INTEGRATION").apply {
            // The switch is not persisted. Its default is read from the integration state when the
            // screen is built, so the shown state comes from the integration itself.
            persistent = false
            defaultValue = appComponent.sesame.isIntegrationActive
            titleRes = R.string.pref_sesame_integration
            iconRes = R.drawable.ic_sesame_24dp
            // Whatever updateIntegrationState returns decides whether the switch accepts the
            // toggle; it also gets the switch so it can set it later.
            checkedChangeListener = TwoStatePreference.OnCheckedChangeListener { preference, _, newValue ->
                appComponent.sesame.updateIntegrationState(newValue, preference as SwitchPreference)
            }
        })


        // Advanced category
        screen.addPreference(CategoryHeader("KEY_FEATURES_CATEGORY_ADVANCED").apply {
            titleRes = R.string.pref_advanced
        })

        // Edit media apps
        screen.addPreference(ActionPreference("KEY_EDIT_MEDIA").apply {
            titleRes = R.string.category_music_v2
            summaryRes = R.string.app_options_music_summary
            iconRes = R.drawable.ic_music_note_24dp

            // The block runs only for users who may use the feature; others get a purchase prompt
            // with the description string.
            checkForProOnClick(this, R.string.app_options_music_summary) {
                appComponent.settings.updateScreen(
                        EditMediaPage(appComponent))
                close()
            }
        })


        // Show most used
        screen.addPreference(SwitchPreference("dralalio.launcher.key.SHOW_MOST_USED_APPS").apply {
            defaultValue = true
            titleRes = R.string.pref_show_most_used
            summaryRes = if (searchEnabled) R.string.app_options_suggestions_add_summary_v2 else R.string.app_options_suggestions_add_summary
            // Clicking the switch reloads the settings items so rows that depend on this option
            // are rebuilt.
            clickListener = ActionPreference.OnClickListener { _, _ -> appComponent.settings.reloadItems(); false }
        })

        // Smart sort
        screen.addPreference(SwitchPreference("dralalio.launcher.key.SMART_SORT").apply {
            // Smart sort is on by default, and a click reloads the settings items just like the
            // most-used switch.
            defaultValue = true
            titleRes = R.string.pref_smart_sort
            summaryRes = if (searchEnabled) R.string.pref_smart_sort_summary_v2 else R.string.pref_smart_sort_summary
            clickListener = ActionPreference.OnClickListener { _, _ -> appComponent.settings.reloadItems(); false }
        })


        // Tips category
        screen.addPreference(CategoryHeader("KEY_FEATURES_CATEGORY_TIPS").apply {
            titleRes = R.string.pref_tips
        })

        // The gesture-navigation tip is added only on Android 10 or newer.
        if (ApiLevels.isAtLeastAndroid10) {
            screen.addPreference(ActionPreference("KEY_GESTURE_NAVIGATION").apply {
                titleRes = R.string.dialog_gesture_navigation_title
                iconRes = R.drawable.ic_touch_app_24dp
                clickListener = ActionPreference.OnClickListener { _, _ ->
                    appComponent.dialogManager.show {
                        setMessageRes(R.string.dialog_gesture_navigation_title)
                        setTitleResChecked(R.string.dialog_gesture_navigation_message)
                        // The "more" button opens the help article in the dialog's context; the
                        // cancel button only closes the dialog.
                        setButtonResources(R.string.button_more, android.R.string.cancel) { dialog, _ ->
                            UrlUtils.openUrl(dialog.context, "https://help.app.example/article/7-gesture-navigation")
                        }
                    }
                    false
                }
            })
        }

        // Help articles
        screen.addPreference(ActionPreference("KEY_FOLDER_REPLACEMENT").apply {
            titleRes = R.string.dialog_folder_replacement_title
            iconRes = R.drawable.ic_folder_24dp
            // Opens the folder help article with the component's context.
            clickListener = ActionPreference.OnClickListener { _, _ ->
                UrlUtils.openUrl(appComponent.context, "https://help.app.example/article/38-folders")
                false
            }
        })

        screen.addPreference(ActionPreference("KEY_MULTIPLE_WIDGETS").apply {
            titleRes = R.string.dialog_multiple_widgets_title
            iconRes = R.drawable.ic_widgets_24dp
            // Opens the multiple-widgets help article with the component's context.
            clickListener = ActionPreference.OnClickListener { _, _ ->
                UrlUtils.openUrl(appComponent.context, "https://help.app.example/article/41-adding-multiple-widgets")
                false
            }
        })

        // The nested screen is built once, added to the parent builder and returned, so the caller
        // and the parent share the same instance.
        val built = screen.build()
        builder.addPreference(built)
        return built
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        super.onSharedPreferenceChanged(sharedPreferences, key)
        // Stored-value changes are matched to the switches by key. A write to the dots key is
        // answered by re-reading real access, so a stored value that disagrees with access is
        // overridden on screen.
        when (key) {
            "dralalio.launcher.key.NOTIFICATION_DOTS" -> syncNotificationDotsPref()

            "dralalio.launcher.key.HOME_SEARCH" -> {
                // The stored value counts as false when absent, and the switch is touched only
                // when it differs, so no write happens when they already agree.
                val newValue = preferences.getBoolean(key, false)
                if (homeSearchPref!!.checked != newValue) {
                    homeSearchPref!!.checked = newValue
                }
            }
        }
    }
}
