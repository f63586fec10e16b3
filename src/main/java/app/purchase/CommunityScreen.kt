/*
 * Builds the community section of the settings as a nested preference screen. Each entry opens an
 * activity, a link, the system share sheet, a store page or a credits dialog, and logs one
 * analytics event named after itself. buildScreen makes a sub-builder under the given parent and
 * adds the entries in the order they should appear. Some entries are gated on remote config values
 * or FeatureFlags. The finished screen is then built and registered with the parent, and the
 * private setters at the end let each entry be declared as one chained expression.
 */
package app.purchase

import android.content.Intent
import de.Maxr1998.modernpreferences.AbstractPreference
import de.Maxr1998.modernpreferences.Preference
import de.Maxr1998.modernpreferences.PreferenceScreen
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.stream.NiagaraStreamActivity
import dralalio.launcher.util.UrlOpener

/**
 * The string passed to the base class is a different value from screenKey below, so the two keys
 * are not interchangeable.
 */
class CommunityScreen(private val component: AppComponent) : BaseSettingsScreen(component, "KEY_SCREEN_COMMUNITY") {

    override val screenKey get() = "pref_screen_community"

    /**
     * Entries appear in the order addPreference is called, so moving a block here reorders the
     * visible list; conditional entries simply leave no gap when skipped.
     */
    override fun buildScreen(parent: PreferenceScreen.Builder): PreferenceScreen {
        val screen = PreferenceScreen.Builder(parent, key)
                .setTitleRes(R.string.pref_category_community)
                .setIconRes(R.drawable.ic_group_24dp)

        // Each click listener in this method returns false after doing its work and logging its
        // event; only the action and the event name differ between entries.
        val streamPref = Preference("KEY_STREAM")
                .setTitleRes(R.string.pref_stream)
                .setSummaryRes(R.string.pref_stream_summary)
                .setIconRes(R.drawable.ic_chat_bubble_outline_24dp)
                .setOnClickListener { _, _ ->
                    context.startActivity(Intent(context, NiagaraStreamActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    // The event is logged after startActivity, so an exception from the start
                    // would skip the log.
                    component.analytics.logFirebaseEvent("pref_stream")
                    false
                }
        screen.addPreference(streamPref)

        // The comparison is != false rather than a plain truth test, so any result other than
        // false keeps the entry. If getBoolean can yield null, a missing value also shows it.
        if (remoteConfig.getBoolean("show_discord_community") != false) {
            val discordPref = Preference("KEY_DISCORD")
                    .setTitleRes(R.string.pref_discord)
                    .setSummaryRes(R.string.pref_discord_summary_new)
                    .setIconRes(R.drawable.ic_discord_logo_24dp)
                    .setOnClickListener { _, preference ->
                        UrlOpener.openLink(context, R.string.discord_link, preference.view)
                        component.analytics.logFirebaseEvent("pref_discord")
                        false
                    }
            screen.addPreference(discordPref)
        }

        val twitterPref = Preference("KEY_TWITTER")
                .setTitleRes(R.string.pref_twitter)
                .setSummaryRes(R.string.pref_twitter_summary)
                .setIconRes(R.drawable.ic_twitter_24dp)
                .setOnClickListener { _, preference ->
                    UrlOpener.openLink(context, R.string.twitter_link, preference.view)
                    component.analytics.logFirebaseEvent("pref_twitter")
                    false
                }
        screen.addPreference(twitterPref)

        // Unlike the neighbouring link entries, this one resolves the string itself and calls
        // openUrl without passing the row's view.
        val mediumPref = Preference("KEY_MEDIUM")
                .setTitleRes(R.string.pref_medium)
                .setSummaryRes(R.string.pref_medium_summary)
                .setIconRes(R.drawable.ic_medium_24dp)
                .setOnClickListener { _, _ ->
                    UrlOpener.openUrl(context, context.getString(R.string.medium_link))
                    component.analytics.logFirebaseEvent("pref_medium")
                    false
                }

        screen.addPreference(mediumPref)

        val telegramPref = Preference("KEY_TELEGRAM")
                .setTitleRes(R.string.pref_telegram_group)
                .setSummaryRes(R.string.pref_telegram_group_summary)
                .setIconRes(R.drawable.ic_telegram)
                .setOnClickListener { _, preference ->
                    UrlOpener.openLink(context, R.string.telegram_discussion_group_link, preference.view)
                    component.analytics.logFirebaseEvent("pref_telegram")
                    false
                }
        screen.addPreference(telegramPref)

        val redditPref = Preference("KEY_REDDIT")
                .setTitleRes(R.string.pref_reddit)
                .setSummaryRes(R.string.pref_reddit_summary)
                .setIconRes(R.drawable.ic_reddit_24dp)
                .setOnClickListener { _, preference ->
                    UrlOpener.openLink(context, R.string.reddit_link, preference.view)
                    component.analytics.logFirebaseEvent("pref_reddit")
                    false
                }
        screen.addPreference(redditPref)

        // The share intent carries the store address built from context.packageName, so it follows
        // whatever package the app runs under. The chooser is given a null title, and NEW_TASK is
        // set on the chooser intent rather than the inner send intent.
        val shareApp = Preference("KEY_SHARE_APP")
                .setTitle(context.getString(R.string.pref_share))
                .setIconRes(R.drawable.ic_share_24dp)
                .setOnClickListener { _, _ ->
                    // The system's share sheet with the app's store link
                    context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=${context.packageName}"), null)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    component.analytics.logFirebaseEvent("pref_share")
                    false
                }
        screen.addPreference(shareApp)

        val pressKit = Preference("KEY_PRESS_KIT")
                .setTitle(context.getString(R.string.pref_press_kit))
                .setIconRes(R.drawable.ic_sticky_note_2_24dp)
                .setOnClickListener { _, _ ->
                    UrlOpener.openUrl(context, "https://help.app-docs.example/article/83-press-kit")
                    component.analytics.logFirebaseEvent("pref_press_kit")
                    false
                }
        screen.addPreference(pressKit)

        // The value is compared with == true, so unlike the entry gated above, only an explicit
        // true from remote config enables it; otherwise FeatureFlags.isRateEnabled() alone
        // decides.
        val rateAppEnabled = remoteConfig.getBoolean("show_rate_button") == true
                || FeatureFlags.isRateEnabled()
        if (rateAppEnabled) {
            val pref = Preference("KEY_RATE")
                    .setTitle(context.getString(R.string.pref_rate))
                    .setIconRes(R.drawable.ic_round_star_border_24dp)
                    .setOnClickListener { _, preference ->
                        // Fallback when the rating flow could not be started
                        if (!component.taskSwitcher.openStorePage(preference.view)) {
                            RateFallback.reportError(context)
                        }
                        component.analytics.logFirebaseEvent("pref_rate")
                        false
                    }
            screen.addPreference(pref)
        }

        if (FeatureFlags.isCreditsEnabled()) {
            // The analytics event is logged before the dialog is shown, so it is recorded even if
            // building the message throws.
            val credits = Preference("KEY_CREDITS")
                    .setTitle(context.getString(R.string.pref_credits))
                    .setIconRes(R.drawable.ic_theaters_24dp)
                    .setOnClickListener { _, _ ->
                        component.analytics.logFirebaseEvent("pref_credits")
                        component.dialogManager.show {
                            setMessageRes(R.string.pref_credits)

                            // This local shadows the screen's context with the application context
                            // for every getString call inside the builder below.
                            val context = component.context.applicationContext

                            val message = buildString {
                                appendLine("${context.getString(R.string.role_creator)}: Alex Example")
                                appendLine("${context.getString(R.string.co_developer)}: Sam Sample")

                                // Each list gets a role line only when it is non-null and
                                // non-empty. Its items are joined with a comma and a space, so
                                // ["a", "b"] becomes "a, b".
                                val translators = remoteConfig.getStringList("community_translators")
                                if (!translators.isNullOrEmpty()) {
                                    append(context.getString(R.string.role_translators))
                                    append(": ")
                                    appendLine(translators.joinToString(", ") { it.toString() })
                                }

                                val moderators = remoteConfig.getStringList("community_moderators")
                                if (!moderators.isNullOrEmpty()) {
                                    append(context.getString(R.string.role_community_moderators))
                                    append(": ")
                                    appendLine(moderators.joinToString(", ") { it.toString() })
                                }

                                appendLine(context.getString(R.string.made_in_germany))
                            }

                            setTitleChecked(message)
                        }
                        false
                    }
            screen.addPreference(credits)
        }

        // also registers the built screen with the parent and still returns it, so callers get the
        // same instance the parent holds.
        return screen.build().also {
            parent.addScreen(it)
        }
    }

}

// The chained setters this screen is written with, over the preference library's properties
private fun <T : AbstractPreference> T.setTitleRes(res: Int) = apply { titleRes = res }
/**
 * apply returns the receiver with its own type T, so a chain started on a Preference stays a
 * Preference and can still reach setOnClickListener.
 */
private fun <T : AbstractPreference> T.setSummaryRes(res: Int) = apply { summaryRes = res }
private fun <T : AbstractPreference> T.setIconRes(res: Int) = apply { iconRes = res }
private fun <T : AbstractPreference> T.setTitle(text: CharSequence) = apply { title = text }
/**
 * Declared on Preference rather than AbstractPreference, since clickListener is set through the
 * Preference type here; it must therefore come after the generic setters only if those keep the
 * type, which apply does.
 */
private fun Preference.setOnClickListener(listener: Preference.OnClickListener) = apply { clickListener = listener }
