package app.purchase

import android.view.ContextThemeWrapper
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent

/**
 * The app's context with the launcher theme, for the resources tiles load (drawables with theme
 * attributes) and the services they reach.
 */
class ResourceProvider(app: AppComponent) : ContextThemeWrapper(app.context, 0) {

    /** Applies the launcher theme once every component exists. */
    fun init() {
        setTheme(R.style.AppTheme)
    }
}
