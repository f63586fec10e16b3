/*
 * Shows the settings preferences inside a dialog item group. The adapter comes from the spec's
 * repository and is attached to the group's recycler view with a fall-down layout animation. This
 * object listens for screen changes so it can retitle the header.
 */
package dralalio.launcher.settings

import android.view.animation.AnimationUtils
import de.Maxr1998.modernpreferences.PreferenceScreen
import de.Maxr1998.modernpreferences.PreferencesAdapter
import dralalio.launcher.R
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.ItemGroup

class SettingsDialog(
        host: DialogHost,
        spec: SettingsDialogSpec
) : ItemGroup<SettingsDialogSpec>(host, spec, host.dialogUi.getString(R.string.settings_title)), PreferencesAdapter.OnScreenChangeListener {

    private val adapter: PreferencesAdapter = spec.settings.getAdapter()

    init {
        val view = recyclerView
        view.layoutAnimation = AnimationUtils.loadLayoutAnimation(context, R.anim.settings_layout_fall_down)
        view.adapter = adapter
        adapter.onScreenChangeListener = this
    }

    /**
     * The title is posted to the text view, preferring titleRes unless it is -1, then a non-empty
     * title; a screen with neither throws. After that, the scroll position is restored and the
     * layout animation is replayed.
     */
    override fun onScreenChanged(screen: PreferenceScreen, subScreen: Boolean) {
        textView.post {
            textView.text = when {
                screen.titleRes != -1 -> context.getString(screen.titleRes)
                screen.title.isNotEmpty() -> screen.title
                else -> throw IllegalStateException()
            }
        }
        adapter.restoreAndObserveScrollPosition(recyclerView)
        recyclerView.scheduleLayoutAnimation()
    }
}
