package dralalio.launcher.sesame

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.util.LruCache
import android.view.View
import androidx.core.content.edit
import dralalio.launcher.R
import dralalio.launcher.core.LauncherCore
import dralalio.launcher.icon.IconSource
import dralalio.launcher.shortcut.ShortcutInfoAdapter
import dralalio.launcher.shortcut.ShortcutRecord
import dralalio.launcher.util.ApiLevels
import dralalio.launcher.util.SwitchCaseException
import app.purchase.AppInfoItem
import app.purchase.AppKey
import app.purchase.BillingManager
import app.purchase.Channel
import app.purchase.ContextColors
import app.purchase.CrashReporter
import app.purchase.EventTickListener
import app.purchase.OnboardingDialog
import app.purchase.ShortcutAppsCallback
import dralalio.launcher.util.Links
import de.Maxr1998.modernpreferences.preferences.SwitchPreference
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicInteger
import ninja.sesame.lib.bridge.v1.IntegrationOnComplete
import ninja.sesame.lib.bridge.v1.SearchResults
import ninja.sesame.lib.bridge.v1.SesameFrontend
import ninja.sesame.lib.bridge.v1.SesameInitOnComplete
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.SuggestOnComplete

class SesameIntegration(
        private val core: LauncherCore,
        host: EdgeHost
) : SesameInitOnComplete, BillingManager.BillingReadyListener, EventTickListener {
    private var connected = false
    private val icon: IconSource by lazy { core.iconManager.shortcutIcon }
    private var integrationEnabled = false
    private val idCounter = AtomicInteger()
    private val prefs get() = core.preferences

    private val edgeListener: EdgeHost.EdgeListener = object : EdgeHost.EdgeListener("ninja.sesame.app.edge") {
        override fun onStart() {
            super.onStart()

            refreshState()
            showPromotion()
            showPermissionPrompt()
        }

        override fun onResume() {
            super.onResume()

            // Resuming clears both flags, so the permission prompt and the promotion banner become
            // eligible again even if they were dismissed in an earlier session.
            if (permissionSeen) permissionSeen = false
            if (promotionDismissed) promotionDismissed = false

            refreshState()
            showPromotion()
            showPermissionPrompt()
        }
    }

    init {
        core.billingManager.addListener(this)
        host.register(edgeListener)
    }

    fun searchShortcuts(query: String, complete: SuggestOnComplete): SearchResults? {
        if (!isServiceReady) return null
        return SesameFrontend.search(query, 0, 8, true, complete, 4)
    }

    fun runShortcutAction(shortcut: SesameShortcut) {
        if (!isServiceReady) return
        // Only the first action of the shortcut is run; an empty actions list makes first() throw,
        // and a false result is reported as a launch failure.
        if (!SesameFrontend.runAction(ctx, shortcut.actions.first())) CrashReporter.showAppUnavailable(ctx)
    }

    private fun applyEnabled(enabled: Boolean) {
        // Only a real change reaches SesameFrontend, so repeated refreshState calls from resume,
        // purchase updates and dialogs never init or disconnect twice in a row.
        if (enabled == integrationEnabled) return
        integrationEnabled = enabled
        if (enabled) {
            SesameFrontend.init(ctx, this)
        } else {
            SesameFrontend.disconnect(ctx)
        }
    }

    fun getRecentAppShortcuts(): List<SesameShortcut> {
        if (!isServiceReady) return emptyList()
        return SesameFrontend.getRecentAppShortcuts(null, true, 3)
    }


    /**
     * Returns true only when the requested state already matches; otherwise the dialog decides and
     * false is returned, so the preference is not toggled until applyIntegrationState reports
     * success.
     */
    fun updateIntegrationState(enabled: Boolean, preference: SwitchPreference): Boolean {
        return if (this.isIntegrationActive == enabled) {
            true
        } else {
            // The preference is held weakly so a pending dialog or callback does not keep it
            // alive; if it is gone by then, only the stored state is updated.
            showIntegrationDialog(enabled, WeakReference(preference))
            false
        }
    }


    /**
     * Like [applyIntegrationState] but shows UI
     */
    private fun showIntegrationDialog(enabled: Boolean, preference: WeakReference<SwitchPreference>?) {
        val wasAlreadyActive = this.isIntegrationActive
        val context = ctx
        val isPro = proState
        core.dialogManager.show {
            titleRes = R.string.pref_sesame_integration
            featurePreview()
            iconRes = R.drawable.sesame_x_niagara
            if (isEdgeSupported) {
                val learnMoreText = context.getText(R.string.sesame_integration_explanation)
                val learnMoreClicker = LearnMoreSpan(context)
                message(SpannableStringBuilder().run {
                    append(learnMoreText)
                    append('\n')
                    append(context.getText(R.string.button_learn_more), learnMoreClicker, 0)

                    // The permission and search-gesture lines appear only when the user is pro and
                    // asked to enable, because only then can the enable button follow.
                    if (isPro && enabled) {
                        append('\n')
                        append(context.getText(R.string.sesame_integration_permission))
                        append(' ')
                        append(context.getString(R.string.sesame_integration_search_gesture_enabled, context.getString(R.string.pref_search_gesture)))
                    }

                    this
                }, true)
                if (isPro) {
                    if (wasAlreadyActive) {
                        buttonResources(R.string.button_keep_enabled)
                    } else {
                        buttonResources(R.string.button_enable) { _, _ -> applyIntegrationState(true, preference) }
                    }
                } else {
                    setFeaturePreview(core.billingManager, false)
                }
            } else {
                messageRes(R.string.sesame_integration_explanation)
                buttonResources(R.string.button_learn_more) { _, _ ->
                    Links.openUrl(context, "https://help.launcher.example/article/20-sesame-integration")
                }
            }
            if (wasAlreadyActive) {
                cancelButton(R.string.button_disable) { _, _ -> applyIntegrationState(false, preference) }
            } else {
                cancelButton(R.string.button_keep_disabled) { _, _ ->
                    if (isPro) {
                        permissionSeen = true
                        showPermissionPrompt()
                    } else {
                        promotionDismissed = true
                        showPromotion()
                    }
                }
            }
        }
    }

    fun getRecentAppIds(): List<Int> {
        if (!isServiceReady) return emptyList()
        val recents = SesameFrontend.getRecentApps(4)
        val userSerial = core.cacheStore.getMySerialNumber()
        // Entries with no component name, or one that does not unflatten, are skipped, as are
        // components that have no pinned id for the main user.
        return recents.mapNotNull { it.componentName?.let(ComponentName::unflattenFromString)?.let { cn -> core.gestureHandler.items.firstOrNull { app -> app is AppInfoItem && app.component.component == cn && core.cacheStore.getSerialNumber(app.component.user) == userSerial }?.itemModel?.id } }
    }

    fun getSystemShortcut(app: AppInfoItem, shortcut: SesameShortcut): ShortcutRecord? {
        if (!ApiLevels.isAtLeastNougatMr1) return null
        // Shortcut info needs the platform shortcut API, so older levels return null before Sesame
        // is asked.
        val shortcutInfo: ShortcutInfo? = SesameFrontend.getShortcutInfo(ctx, shortcut)
        return if (shortcutInfo != null) ShortcutInfoAdapter(core, core.clock, shortcutInfo) else null
    }

    fun getRecentComponentShortcuts(name: ComponentName): List<ShortcutItem> {
        return if (!isServiceReady) emptyList() else SesameFrontend.getRecentComponentShortcuts(name, true, 8).mapNotNull(::getOrCreateShortcut)
    }

    fun getRecentAppLauncherShortcuts(): List<ShortcutItem> {
        return if (!isServiceReady) emptyList() else SesameFrontend.getRecentAppShortcuts(null, true, 512).mapNotNull(::getOrCreateShortcut)
    }

    /**
     * Shortcuts without an id are dropped; the rest are cached by id so the same Sesame shortcut
     * keeps the same ShortcutItem and numeric id while it stays in the cache.
     */
    fun getOrCreateShortcut(shortcut: SesameShortcut): ShortcutItem? {
        val id = shortcut.id ?: return null
        val cache = shortcutCache
        val cached = cache[id]
        if (cached != null) return cached

        // With 64 entries, the 65th distinct shortcut evicts the least recently used one, which
        // then gets a new id from nextId the next time it is seen.
        return ShortcutItem(core, shortcut, nextId(), icon).also { cache.put(id, it) }
    }

    /**
     * The launcher shortcut that Sesame keeps for [shortcut] (a pinned app shortcut), or null when
     * the platform has none for it.
     */
    fun createLauncherShortcut(pinHelper: ShortcutAppsCallback, shortcut: SesameShortcut): ShortcutRecord? {
        if (!isServiceReady || !ApiLevels.isAtLeastNougatMr1) return null
        val shortcutInfo: ShortcutInfo = SesameFrontend.getShortcutInfo(ctx, shortcut) ?: return null
        return ShortcutInfoAdapter(core, pinHelper, shortcutInfo)
    }

    /** Opens an intent that Sesame handed to the launcher, with Sesame's authorisation. */
    fun handleIntent(intent: Intent) = launchWithAuth(intent)

    fun launchWithAuth(intent: Intent) {
        if (!isServiceReady) return
        SesameFrontend.addPackageAuth(ctx, intent)
        ctx.startActivity(intent)
    }

    fun createAppConfigIntent(app: AppKey): Intent? {
        // App config intents are offered only for the main user, matching the main-user serial
        // used for recent apps.
        return if (isServiceReady && core.cacheStore.isCurrentUser(app.user)) SesameFrontend.createAppConfigIntent(app.packageName) else null
    }

    val isIntegrationReady: Boolean get() = isServiceReady && SesameFrontend.getIntegrationState(ctx)

    val isIntegrationActive get() = integrationEnabled && core.billingManager.proState.isPro && SesameFrontend.getIntegrationState(ctx)

    val ctx: Context get() = core.context

    /**
     * Every Sesame query is gated on this: the integration must be switched on, the service must
     * have reported a connection and the lifetime purchase must be held; if any one is false,
     * callers get null, an empty list or no action.
     */
    private val isServiceReady get() = integrationEnabled && connected && core.billingManager.proState.isPro

    private val shortcutCache by lazy { LruCache<String, ShortcutItem>(64) }

    private val isEdgeSupported get() = edgeListener.isSupported

    private class LearnMoreSpan(private val context: Context) : ClickableSpan() {
        override fun onClick(view: View) {
            Links.openUrl(context, "https://help.launcher.example/article/20-sesame-integration")
        }

        override fun updateDrawState(paint: TextPaint) {
            paint.color = ContextColors.getColor(context, R.color.niagara_mid_blue)
            paint.isUnderlineText = true
        }
    }

    /**
     * Ids start at 1 and are unique within this instance; the atomic counter keeps them distinct
     * even if shortcuts are created from several threads.
     */
    private fun nextId() = idCounter.incrementAndGet()

    private var permissionSeen: Boolean
        get() = prefs.getBoolean(PREF_SESAME_PERMISSION_SEEN, false)
        set(seen) = prefs.edit { putBoolean(PREF_SESAME_PERMISSION_SEEN, seen) }

    private fun applyIntegrationState(enabled: Boolean, preference: WeakReference<SwitchPreference>?) {
        SesameFrontend.setIntegrationState(ctx, enabled, object : IntegrationOnComplete {
            override fun onComplete(success: Boolean) {
                // On failure nothing changes: no preference is written, no banner is refreshed and
                // the preference widget keeps its old value.
                if (!success) return
                if (enabled) {
                    // Enabling also turns home search on and marks the permission as seen, which
                    // is one of the three conditions refreshState needs before it starts the
                    // integration.
                    core.preferences.edit { putBoolean(PREF_HOME_SEARCH, true) }
                    permissionSeen = true
                }
                showPermissionPrompt()
                refreshState()
                preference?.get()?.let {
                    it.checked = isIntegrationActive
                    it.requestRebind()
                }
            }
        })
    }

    /**
     * The two channels are complementary on the lifetime purchase, so at most one of the two
     * Sesame banners can be enabled at a time; any other channel throws.
     */
    override fun isEnabled(channel: Channel) = when (channel) {
        Channel.SESAME_PERMISSION_PROMPT -> isEdgeSupported && !permissionSeen && core.billingManager.proState.isPro
        Channel.SESAME_PRO_PROMOTION -> isEdgeSupported && !promotionDismissed && !core.billingManager.proState.isPro
        else -> throw SwitchCaseException(channel)
    }

    override fun createStep(channel: Channel, listener: OnboardingDialog.DialogListener): OnboardingDialog {
        val titleRes = when (channel) {
            Channel.SESAME_PRO_PROMOTION -> R.string.sesame_pro_promotion_title
            Channel.SESAME_PERMISSION_PROMPT -> R.string.sesame_integration_enable
            else -> throw SwitchCaseException(channel)
        }
        return OnboardingDialog(listener, titleRes, buttonText = R.string.button_more, icon = R.drawable.ic_sesame_24dp, onButtonClick = { _, _ ->
            showIntegrationDialog(true, null)
        })
    }

    private val proState: Boolean get() = core.billingManager.proState.isPro

    override fun onConnect() {
        connected = true
    }

    override fun onDisconnect() {
        connected = false
    }

    override fun onPurchaseChanged(update: BillingManager.PurchaseUpdate) {
        showPermissionPrompt()
        showPromotion()
        refreshState()
    }

    private var promotionDismissed: Boolean
        get() = prefs.getBoolean(PREF_SESAME_PROMOTION_DISMISSED, false)
        set(dismissed) = prefs.edit { putBoolean(PREF_SESAME_PROMOTION_DISMISSED, dismissed) }

    fun refreshState() {
        // The integration is started only when the edge host is supported, the lifetime purchase
        // is held and the permission flag is set; any other mix disconnects it, and applyEnabled
        // skips calls that would not change the state.
        applyEnabled(isEdgeSupported && proState && permissionSeen)
    }

    private fun showPermissionPrompt() {
        core.stateStore.notifyChannel(Channel.SESAME_PERMISSION_PROMPT, this)
    }

    private fun showPromotion() {
        core.stateStore.notifyChannel(Channel.SESAME_PRO_PROMOTION, this)
    }

    companion object {
        private const val PREF_SESAME_PERMISSION_SEEN = "dralalio.launcher.key.SESAME_PERMISSION_SEEN"
        private const val PREF_SESAME_PROMOTION_DISMISSED = "dralalio.launcher.key.SESAME_PROMOTION_DISMISSED"
        private const val PREF_HOME_SEARCH = "dralalio.launcher.key.HOME_SEARCH"
    }
}
