package app.purchase

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.widget.TextView
import de.Maxr1998.modernpreferences.PreferenceScreen
import de.Maxr1998.modernpreferences.PreferencesAdapter
import dralalio.launcher.R
import dralalio.launcher.settings.SettingsViewModelProvider

/**
 * Shows one settings screen in the settings activity's list. Opening a sub-screen, or going back
 * from one, is a screen swap through the view model (SettingsActivity.replaceDialog).
 */
open class SettingsScreen(
    protected val provider: SettingsViewModelProvider,
    val update: SettingsUpdate
) : PreferencesAdapter.OnScreenChangeListener {

    /**
     * A screen to show: its model [item] (the [loader] of its view), the built [content] and the
     * screen it was opened from.
     */
    class SettingsUpdate(val item: SettingsItem, val content: PreferenceScreen, val parent: SettingsUpdate? = null) {
        val loader: SettingsItem get() = item
    }

    private val activity = provider.dialogUi
    protected val recyclerView: RecyclerView = activity.findViewById(R.id.settings_list)
    private val titleView: TextView = activity.findViewById(R.id.settings_title)
    val adapter = PreferencesAdapter(update.content)

    init {
        if (recyclerView.layoutManager == null) {
            recyclerView.layoutManager = LinearLayoutManager(activity)
        }
        adapter.onScreenChangeListener = this
        recyclerView.adapter = adapter
        titleView.text = update.content.titleRes.takeIf { it != -1 }?.let { activity.getString(it) }
            ?: update.content.title
    }

    override fun onScreenChanged(screen: PreferenceScreen, subScreen: Boolean) {
        if (subScreen) {
            val item = update.item.findItem(screen.key) ?: update.item
            provider.viewModel.replaceDialog(SettingsUpdate(item, screen, update))
        }
    }

    fun animateIn() {
        recyclerView.alpha = 0f
        recyclerView.animate().alpha(1f).setDuration(150L).start()
    }

    fun animateOut() {
        recyclerView.animate().cancel()
        adapter.onScreenChangeListener = null
    }

    /** Re-reads the preferences after the activity comes back. */
    fun refresh() {
        (update.item as? BaseSettingsScreen)?.onResume()
        adapter.notifyDataSetChanged()
    }

    /** Back: returns to the screen this one was opened from; false on the root screen. */
    fun goBack(): Boolean {
        val parent = update.parent ?: return false
        provider.viewModel.replaceDialog(parent)
        return true
    }
}
