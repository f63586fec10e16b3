package dralalio.launcher.ui

import android.view.View

/**
 * Full-screen launcher activity: draws behind the system bars, hides the status bar while
 * [immersiveEnabled] and dims the bars while [isLowProfile]. Subclasses add flags through
 * [getExtraSystemUiFlags]; the views given to [setupBars] back the status and navigation bars.
 */
abstract class ImmersiveLauncherActivity : BaseLauncherActivity() {

    private var topBar: View? = null
    private var bottomBar: View? = null

    var immersiveEnabled: Boolean = false
        set(value) {
            field = value
            applySystemUiFlags()
        }

    var isLowProfile: Boolean = false
        set(value) {
            field = value
            applySystemUiFlags()
        }

    open fun getExtraSystemUiFlags(): Int = 0

    fun setupBars(top: View, bottom: View) {
        topBar = top
        bottomBar = bottom
        applySystemUiFlags()
    }

    override fun onResume() {
        super.onResume()
        applySystemUiFlags()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) applySystemUiFlags()
    }

    @Suppress("DEPRECATION")
    private fun applySystemUiFlags() {
        var flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or getExtraSystemUiFlags()
        if (immersiveEnabled) flags = flags or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        if (isLowProfile) flags = flags or View.SYSTEM_UI_FLAG_LOW_PROFILE
        window.decorView.systemUiVisibility = flags
        // No scrim behind a hidden status bar.
        topBar?.visibility = if (immersiveEnabled) View.INVISIBLE else View.VISIBLE
    }
}
