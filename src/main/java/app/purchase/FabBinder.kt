package app.purchase

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import dralalio.launcher.core.AppComponent
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import dralalio.launcher.util.LightStatusBarHelper
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * Binds a [FloatingActionButton] to the theme's icon image and state.
 * Observes source changes, updates the icon image, applies visibility
 * and applies themed colors.
 */
class FabBinder(private val host: IconHost) {

    private val stateData = MutableLiveData<FabState?>()

    /** Raw UI state before forceHidden is applied. */
    private var currentState: FabState? = null
    private var lastColor = 0

    /** When true, the icon is always hidden regardless of other settings. */
    var forceHidden: Boolean = false
        set(value) {
            field = value
            // Re-pushes right away so toggling the flag hides or restores the icon without waiting
            // for a source change.
            updateIcon()
        }

    private inner class FabObserver(
        private val button: FloatingActionButton,
        private val owner: AppCompatActivity
    ) : Observer<FabState?> {
        override fun onChanged(uiState: FabState?) {
            val image = uiState?.image
            applyVisibility(button, owner) {
                button.setImageDrawable(image?.drawable)
                // Re-apply theme colors to the drawable that was just set.
                host.wallpaperInfoLiveData.value?.let {
                    applyThemeColors(button, it)
                }
            }
        }
    }

    /** Applies a state change and hides/shows the button based on current settings. */
    private fun applyVisibility(button: FloatingActionButton, activity: Activity, onHidden: () -> Unit) {
        val isVisible = button.isOrWillBeShown
        val hasState = hasState()
        if (isVisible) {
            if (hasState) {
                button.hide(object : FloatingActionButton.OnVisibilityChangedListener() {
                    override fun onHidden(button: FloatingActionButton) {
                        // The callback runs later, so the activity or state may have changed since
                        // it was queued; check again rather than trust the captured value.
                        if (activity.isDestroyed || !hasState()) return
                        onHidden()
                        button.show()
                    }
                })
            } else {
                button.hide()
            }
        } else {
            onHidden()
            if (hasState) {
                button.show()
            } else {
                button.hide()
            }
        }
    }

    /** Pushes the visible state (null when forceHidden is true) to listeners. */
    private fun updateIcon() {
        val visible = if (forceHidden) null else currentState
        // Comparing first skips a post when nothing changed, so observers are not re-run and the
        // button is not re-animated for an equal state.
        if (stateData.value != visible) {
            stateData.value = visible
        }
    }

    fun onSourceChanged(screen: StateSource) {
        val image = screen.fabImage
        // No image gives a null state, which hides the button.
        currentState = if (image != null) FabState(image, screen.blendFabWithBackground) else null
        updateIcon()
    }

    /** Applies colors from the current state to the given button. */
    fun applyThemeColors(button: FloatingActionButton, info: ThemeColors) {
        // Nothing is tinted while no state is visible, including while forceHidden is set.
        val state = stateData.value ?: return
        val blendIn = state.blendInWithBackground
        val iconColor = if (blendIn) info.contrastColor() else info.accentColor()
        val dynamicTint = if (blendIn) info.accentColor() else info.backgroundColor()
        state.image?.setTint(iconColor)
        // The background tint is reapplied only when the color differs from lastColor.
        if (dynamicTint != lastColor) {
            LightStatusBarHelper.applyBackgroundTint(dynamicTint, button)
        }
    }

    fun observe(owner: AppCompatActivity, button: FloatingActionButton) {
        stateData.observe(owner, FabObserver(button, owner))
    }

    fun hasState() = stateData.value != null
}

/** What the FAB is drawn for: the component (its wallpaper colours). */
typealias IconHost = AppComponent

/** Where the FAB's image comes from: the current screen. */
typealias StateSource = Section

/** The colours the FAB is tinted with. */
typealias ThemeColors = ThemeState

val AppComponent.wallpaperInfoLiveData: MutableLiveData<ThemeState>
    get() = themingManager.getWallpaperInfoLiveData()
