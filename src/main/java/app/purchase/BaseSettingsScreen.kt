package app.purchase

import android.content.SharedPreferences
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.ui.BaseLauncherActivity
import de.Maxr1998.modernpreferences.Preference as ThreadPoolConfig
import de.Maxr1998.modernpreferences.PreferenceScreen
import de.Maxr1998.modernpreferences.preferences.TwoStatePreference

abstract class BaseSettingsScreen(
    protected val host: AppComponent,
    val key: String,
) : SettingsItem, SharedPreferences.OnSharedPreferenceChangeListener {
    protected val context = host.context
    protected val appComponent: AppComponent get() = host
    protected val remoteConfig = host.saveSystem
    /**
     * Falls back to true when the setting is absent.
     */
    protected val valueCentric = remoteConfig.getBoolean("value_centric_descriptions") ?: true
    protected val prefs = host.preferences
    protected val preferences get() = prefs
    /** The value-centric descriptions under the names the screens use. */
    protected val searchEnabled get() = valueCentric
    protected fun isNewLayout() = valueCentric
    /** Key of this screen's preference screen. */
    protected val preferenceKey get() = key

    /** The key this screen is logged under when it is opened; null logs nothing. */
    open val screenKey: String? get() = null
    open val children: List<BaseSettingsScreen> = emptyList()

    init {
        // Registered for the whole life of the screen; release() must be called to unregister it.
        prefs.registerOnSharedPreferenceChangeListener(this)
    }

    override fun key(): String? = screenKey

    /** Builds this screen as a sub-screen of [builder], adds it there and returns it. */
    abstract override fun buildScreen(builder: PreferenceScreen.Builder): PreferenceScreen

    override fun findItem(key: String): SettingsItem? = findChild(key)

    /** Called when the settings activity shows this screen again. */
    open fun onResume() {}
    open fun release() {
        prefs.unregisterOnSharedPreferenceChangeListener(this)
        // Release cascades, so releasing a root screen unregisters the whole subtree.
        for (child in children) child.release()
    }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {}

    // Finishes a standalone settings activity, otherwise closes the settings inside the launcher activity
    protected fun close() {
        // Only SettingsActivity and BaseLauncherActivity are handled; any other referenced
        // activity, or a cleared reference, is left alone.
        host.widgetManager.forEachActivity { reference ->
            when (val activity = reference.get()) {
                is SettingsActivity -> activity.finish()
                is BaseLauncherActivity -> activity.closeSettingsPanel()
            }
        }
    }

    /**
     * Returns the first child with a matching key, or null when none matches.
     */
    fun findChild(key: String): BaseSettingsScreen? = children.firstOrNull { it.key == key }

    /**
     * With value-centric descriptions the switch's summary tells its state (enabled/disabled).
     */
    protected fun bindSwitchSummary(preference: TwoStatePreference, titleRes: Int) {
        preference.titleRes = titleRes
        if (valueCentric) {
            preference.summaryRes = R.string.state_disabled
            preference.summaryOnRes = R.string.state_enabled
        }
    }

    fun onCheckedChangeRequirePro(
        preference: TwoStatePreference,
        msg: Int,
        icon: Int = 0,
        action: () -> Unit = {}
    ) {
        // Listener arguments are ignored; every checked change goes through checkPro.
        preference.checkedChangeListener = TwoStatePreference.OnCheckedChangeListener { _, _, _ ->
            checkPro(msg, icon, action)
        }
    }

    fun checkForProOnClick(
        preference: ThreadPoolConfig,
        msg: Int,
        icon: Int = 0,
        action: () -> Unit = {}
    ) {
        // The listener returns false on every call, whatever checkPro decides.
        preference.clickListener = ThreadPoolConfig.OnClickListener { _, _ ->
            checkPro(msg, icon, action)
            false
        }
    }

    // Runs the action for pro users, otherwise shows the pro dialog
    private fun checkPro(
        msg: Int,
        icon: Int,
        action: () -> Unit
    ): Boolean {
        // The action runs only for pro users, and true is returned only then.
        return if (host.billingManager.proState.isPro) {
            action()
            true
        } else {
            host.dialogManager.show {
                setMessageRes(msg)
                setCancelable()
                // 0 is the default and means no icon is set.
                if (icon != 0) {
                    setIconRes(icon, true)
                }
                // The pro screen's preview and purchase button, never the setting itself
                setFeaturePreview(host.billingManager)
            }
            // Non-pro path: the action is skipped and only the dialog is shown.
            false
        }
    }
}
