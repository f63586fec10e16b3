/*
 * Records launcher usage events in Firebase Analytics and keeps the user's analytics opt-in in
 * SharedPreferences. The class registers itself as a preference listener when it is built, so any
 * later write to the analytics key turns Firebase Analytics and Crashlytics collection on or off.
 * Every event goes through logFirebaseEvent, which drops it when Config.filterAnalytics is set.
 * logLaunch also writes a launch record to the history database on the IO dispatcher.
 */
package app.purchase

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.TextUtils
import androidx.core.content.edit
import androidx.core.os.bundleOf
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.notification.NotificationEntry
import dralalio.launcher.widget.WidgetTile
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Analytics(context: Context, private val prefs: SharedPreferences) :
    SharedPreferences.OnSharedPreferenceChangeListener {
    companion object {
    }

    private val firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)

    /**
     * Epoch millis after which logOpenAction may log again; it starts at zero, so the first call
     * always logs.
     */
    private var nextOpenActionTime = 0L

    init {
        // Collection state follows only later writes to the key; construction does not apply the
        // stored value.
        prefs.registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * The disable event is logged before the preference write and the enable event after it;
     * confirming an already enabled setting logs analytics_keep_enabled, while keeping it disabled
     * logs nothing.
     */
    private fun updateAnalyticsEnabled(enabled: Boolean) {
        if (isAnalyticsEnabled() != enabled) {
            if (!enabled) {
                logFirebaseEvent("analytics_disabled")
            }
            saveAnalyticsEnabled(enabled)
            if (enabled) {
                logFirebaseEvent("analytics_enabled")
            }
        } else if (enabled) {
            logFirebaseEvent("analytics_keep_enabled")
        }
    }

    private fun applyCollectionEnabled(enabled: Boolean) {
        firebaseAnalytics.setAnalyticsCollectionEnabled(enabled)
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enabled)
    }

    fun saveAnalyticsEnabled(enabled: Boolean) {
        prefs.edit { putBoolean("dralalio.launcher.key.ANALYTICS", enabled) }
    }

    fun isAnalyticsEnabled(): Boolean {
        // A missing key reads as true, so analytics counts as enabled until the user turns it off.
        return prefs.getBoolean("dralalio.launcher.key.ANALYTICS", true)
    }

    fun logLaunch(appComponent: AppComponent, itemInfo: ItemInfo, tile: ExtraEntry?, notification: NotificationEntry? = null) {
        var launchTime = System.currentTimeMillis()

        appComponent.apply {
            val isFresh = sessionTracker.isFreshSession()

            // When tryClick returns false, no events are logged, but the history record below is
            // still written.
            if (itemInfo.tryClick(launchTime)) {
                // open_action_item is logged only when the session tracker reports a fresh
                // session.
                if (isFresh) {
                    logFirebaseEvent("open_action_item", bundleOf(
                        "info_type" to itemInfo.itemModel.infoType
                    ))
                }

                logFirebaseEvent("open_item", bundleOf(
                    "location" to LaunchLocation.locationOf(appComponent, tile),
                ))
            }

            // Runs in appComponent's coroutine scope, and any database failure is swallowed, so a
            // failed history write never interrupts the launch.
            launch {
                withContext(Dispatchers.IO) {
                    try {
                        database.historyDao.register(LaunchEvent(launchTime, itemInfo.itemModel, 1L))
                    } catch (e: Exception) {
                        // nop
                    }
                }
            }
        }
    }

    suspend fun getAnalyticsId(): String? {
        return withContext(Dispatchers.IO) {
            // Read on the IO dispatcher; the result may be null.
            firebaseAnalytics.firebaseInstanceId
        }
    }

    fun logSearch(text: String) {
        // Empty search text is not logged.
        if (!TextUtils.isEmpty(text)) {
            logFirebaseEvent("search", bundleOf("search_term" to text))
        }
    }

    fun showAnalyticsDialog(component: LauncherComponent) {
        val text = component.context.getString(R.string.dialog_analytics_text)

        component.dialogManager.show {
            setMessageRes(R.string.pref_analytics)
            setTitleChecked(text)
            // Button labels reflect the current setting, and both buttons route through
            // updateAnalyticsEnabled.
            setButtonResources(if (isAnalyticsEnabled()) R.string.button_keep_enabled else R.string.button_enable) { _, _ ->
                updateAnalyticsEnabled(true)
            }
            setNegativeButtonRes(if (isAnalyticsEnabled()) R.string.button_disable else R.string.button_keep_disabled) { _, _ ->
                updateAnalyticsEnabled(false)
            }
        }
    }

    fun logAddedToFavorites(value: Int) {
        logFirebaseEvent("added_to_favorites", bundleOf("value" to value))
    }

    fun logCustomEvent(action: DetailAction) {
        val event = ActionEvents.eventName(action)

        // Actions that map to no event name are ignored.
        if (event != null) {
            logFirebaseEvent(event)
        }
    }

    fun logFirebaseEvent(name: String, bundle: Bundle = Bundle()) {
        // This filter stops every event, whatever the user's setting.
        if (!Config.filterAnalytics) {
            firebaseAnalytics.logEvent(name, bundle)
        }
    }

    fun logNotifDialogResult(positive: Boolean) {
        logFirebaseEvent(if (positive) "notif_dialog_positive" else "notif_dialog_negative")
    }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String?) {
        // Changes to other keys, and a null key, leave collection unchanged.
        if (key == "dralalio.launcher.key.ANALYTICS") {
            applyCollectionEnabled(isAnalyticsEnabled())
        }
    }

    fun logNotifDialogNeutral() {
        logFirebaseEvent("notif_dialog_neutral")
    }

    fun logWidgetAdd(widget: WidgetTile?) {
        if (widget != null) {
            logFirebaseEvent("widget_add", bundleOf(
                "widget_component" to widget.frame.component.flattenToShortString()
            ))
        }
    }

    fun logOpenAction() {
        val now = System.currentTimeMillis()

        /** Open actions are counted at most once every three minutes. */
        if (now > nextOpenActionTime) {
            // For example, a call at 1,000,000 logs and sets the limit to 1,180,000, a call at
            // 1,100,000 is skipped, and one at 1,180,001 logs again.
            nextOpenActionTime = now + 180000L
            logFirebaseEvent("open_action")
        }
    }
}
