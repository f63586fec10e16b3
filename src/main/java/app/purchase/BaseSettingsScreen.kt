package app.purchase

import android.content.SharedPreferences
import dralalio.launcher.core.AppComponent
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.settings.SettingsOption
import dralalio.launcher.ui.BaseLauncherActivity
import de.Maxr1998.modernpreferences.preferences.TwoStatePreference

abstract class BaseSettingsScreen(
    protected val host: AppComponent,
    protected val key: String,
) : SharedPreferences.OnSharedPreferenceChangeListener {
    protected val context = host.context
    protected val settings = host.settings
    /**
     * Falls back to true when the setting is absent.
     */
    protected val valueCentric = settings.get("value_centric_descriptions") ?: true
    protected val prefs = host.prefs
    open val children: List<BaseSettingsScreen> = emptyList()

    init {
        // Registered for the whole life of the screen; release() must be called to unregister it.
        prefs.registerOnSharedPreferenceChangeListener(this)
    }

    abstract fun getTitle(): String
    abstract fun buildItem(builder: SettingsPage.Builder): SettingsPage
    open fun onBind() {}
    open fun release() {
        prefs.unregisterOnSharedPreferenceChangeListener(this)
        // Release cascades, so releasing a root screen unregisters the whole subtree.
        for (child in children) child.release()
    }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {}

    // Finishes a standalone settings activity, otherwise closes the settings inside the launcher activity
    protected fun openScreen() {
        // Only SettingsActivity and BaseLauncherActivity are handled; any other referenced
        // activity, or a cleared reference, is left alone.
        host.widgetManager2.finishActivity { reference ->
            when (val activity = reference.get()) {
                is SettingsActivity -> activity.finish()
                is BaseLauncherActivity -> activity.closeSettingsPanel()
            }
        }
    }

    open fun createSwitchItem(key: SettingsOption,
                              holder: SettingsItem.PreferenceHolder
    ): SettingsItem = SettingsItem(key, holder)

    /**
     * Returns the first child with a matching key, or null when none matches.
     */
    fun findChild(key: String): BaseSettingsScreen? = children.firstOrNull { it.key == key }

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
        // The filter returns false on every call, whatever checkPro decides.
        preference.setVisibilityFilter { _, _ ->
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
        return if (host.session.license.isPro) {
            action()
            true
        } else {
            host.dialogManager.showProDialog { dialog ->
                dialog.setMessage(msg)
                dialog.setDismissible()
                // 0 is the default and means no icon is set.
                if (icon != 0) {
                    dialog.setIcon(icon)
                }
                dialog.attachSession(host.session)
                dialog.addDismissButton(false)
            }
            // Non-pro path: the action is skipped and only the dialog is shown.
            false
        }
    }
}
