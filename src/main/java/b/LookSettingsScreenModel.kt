/*
 * Builds the nested "look" settings screen, which holds the icon pack, shape and size, font,
 * wallpaper, bar and label switches, grid layout and background and text colour modes. buildScreen
 * creates the preferences, keeps references to the ones whose summaries depend on stored settings,
 * and attaches the finished screen to the parent builder. onSharedPreferenceChanged later
 * refreshes those summaries when a matching key changes. It also records in changedKeys which
 * settings changed, and callers read that through getChangedKeys. buildScreen must run before any
 * handled key changes, because the summary helpers and the font branch dereference their fields
 * with !!.
 */
package b

import android.app.Activity
import android.content.SharedPreferences
import app.purchase.BaseSettingsScreen
import app.purchase.addPreference
import app.purchase.notifyChanged
import app.purchase.view
import de.Maxr1998.modernpreferences.Preference
import de.Maxr1998.modernpreferences.PreferenceScreen
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.icon.iconCache
import dralalio.launcher.icon.resetIconCache
import dralalio.launcher.icon.uiController
import dralalio.launcher.util.ApiLevels as Device
import dralalio.launcher.util.ChangeTracker
import dralalio.launcher.util.UrlOpener
import java.lang.ref.WeakReference
import de.Maxr1998.modernpreferences.preferences.SeekBarPreference
import de.Maxr1998.modernpreferences.preferences.SwitchPreference
import de.Maxr1998.modernpreferences.preferences.TwoStatePreference
import kotlinx.coroutines.launch

class LookSettingsScreenModel(
    component: AppComponent
) : BaseSettingsScreen(component, "KEY_SCREEN_LOOK") {
    /**
     * Collects the keys of settings that changed through this screen's listeners or through
     * onSharedPreferenceChanged. Font keys are all recorded under FONT_TYPE.
     */
    private val changedKeys = ChangeTracker<String>()

    /**
     * These stay null until buildScreen assigns them. iconShapePreference stays null for good
     * below Oreo, because that preference is never created there.
     */
    private var iconShapePreference: Preference? = null
    private var iconPackPreference: Preference? = null
    private var backgroundColorPreference: Preference? = null
    private var textColorPreference: Preference? = null
    private var fontPreference: Preference? = null

    /**
     * Returns the same tracker instance, so a caller holding it also sees keys added after this
     * call.
     */
    fun getChangedKeys(): ChangeTracker<String> {
        return changedKeys
    }

    override val screenKey: String
        get() = "pref_screen_look"

    /**
     * Creates a child builder under this screen's key, adds the preferences in the order shown,
     * and refreshes the three stored summaries. It then builds the screen, adds it to toBuilder
     * and returns it.
     */
    override fun buildScreen(toBuilder: PreferenceScreen.Builder): PreferenceScreen {
        val key = this.key
        val builder = PreferenceScreen.Builder(toBuilder, key)
        builder.apply {
            titleRes = R.string.pref_category_look
            // The summary text follows whichever layout isNewLayout reports.
            summaryRes = if (isNewLayout()) R.string.pref_category_look_summary_v2 else R.string.pref_category_look_summary
            iconRes = R.drawable.ic_brush_24dp
        }

        val pIconPack = Preference("KEY_ICON_PACK").apply {
            titleRes = R.string.pref_icon_pack
            iconRes = R.drawable.ic_package_24dp
            clickListener = Preference.OnClickListener { preference, view ->
                appComponent.iconManager.resetIconCache()
                false
            }
        }
        builder.addPreference(pIconPack)

        iconPackPreference = pIconPack

        // The shape row exists only from Oreo on. The ICON_SHAPE branch below therefore uses ?. on
        // its field instead of !!.
        if (Device.isAtLeastOreo) {
            val pIconShape = Preference("KEY_ICON_SHAPE").apply {
                titleRes = R.string.icon_shape
                summaryRes = appComponent.iconManager.shapeNameRes
                iconRes = R.drawable.ic_squircle_24dp
                clickListener = Preference.OnClickListener { preference, view ->
                    appComponent.iconManager.showShapeDialog(appComponent)

                    false
                }
            }
            builder.addPreference(pIconShape)
            iconShapePreference = pIconShape
        }

        val pIconSize = SeekBarPreference("dralalio.launcher.key.ICON_SIZE_TYPE").apply {
            titleRes = R.string.pref_icon_size
            iconRes = R.drawable.ic_scale_24dp
            // The range -1..6 gives eight slider positions, and the default comes from
            // iconManager.
            min = -1
            max = 6
            default = appComponent.iconManager.defaultIconSizeType
            // The slider shows no value label
            formatter = { "" }
            // Moving the slider to 3, for example, calls setIconSizeType(3), empties
            // uiController's icon cache, records the size key and logs an analytics event.
            seekListener = SeekBarPreference.OnSeekListener { preference, view, value ->
                appComponent.iconManager.setIconSizeType(value)
                appComponent.uiController.iconCache.clear()

                changedKeys.add("dralalio.launcher.key.ICON_SIZE_TYPE")
                appComponent.analytics.logFirebaseEvent("pref_icon_size")

                true
            }
        }
        builder.addPreference(pIconSize)

        val pFont = Preference("KEY_CHANGE_FONT").apply {
            titleRes = R.string.pref_font
            iconRes = R.drawable.ic_font_24dp

            // The summary is set when the screen is built and is refreshed by the three font
            // branches of onSharedPreferenceChanged.
            summary = appComponent.textProvider.currentFontName()
            clickListener = Preference.OnClickListener { preference, view ->
                appComponent.textProvider.startFontLoading(appComponent)

                false
            }
        }
        builder.addPreference(pFont)
        fontPreference = pFont

        val pWallpaper = Preference("KEY_CHANGE_WALLPAPER").apply {
            titleRes = R.string.pref_wallpapers
            iconRes = R.drawable.ic_wallpaper_24dp
            clickListener = Preference.OnClickListener { preference, view ->
                val fromView = view.view
                appComponent.analytics.logFirebaseEvent("menu_open_wallpaper")
                appComponent.themingManager.openWallpaperPicker(fromView)

                false
            }
        }
        builder.addPreference(pWallpaper)

        val pWallpaperFolder = Preference("KEY_WALLPAPER_FOLDER").apply {
            titleRes = R.string.pref_wallpaper_collection
            clickListener = Preference.OnClickListener { preference, view ->
                UrlOpener.openLink(context, R.string.wallpaper_collection_link, view.view)

                appComponent.analytics.logFirebaseEvent("pref_wp_folder")

                false
            }
        }
        builder.addPreference(pWallpaperFolder)

        val pHideStatusBar = SwitchPreference("dralalio.launcher.key.HIDE_STATUS_BAR").apply {
            titleRes = R.string.pref_hide_status_bar
            bindSwitchSummary(this, R.string.pref_hide_status_bar)
        }
        builder.addPreference(pHideStatusBar)

        val pHideScrollbar = SwitchPreference("dralalio.launcher.key.HIDE_SCROLLBAR_IN_HOME").apply {
            titleRes = R.string.pref_hide_scrollbar
            summaryRes = R.string.pref_hide_scrollbar_description

            // The new switch value goes straight to scrollController, and nothing is recorded in
            // changedKeys.
            checkedChangeListener = TwoStatePreference.OnCheckedChangeListener { preference, view, value ->
                appComponent.scrollController.onHideScrollbarInHomeChanged(value)
                true
            }
        }
        builder.addPreference(pHideScrollbar)

        val pHideDesktopLabels = SwitchPreference("dralalio.launcher.key.HIDE_DESKTOP_LABELS").apply {
            if (isNewLayout()) {
                titleRes = R.string.pref_hide_favorites_labels_v2
                summaryRes = R.string.pref_hide_favorites_labels_summary_v2
            } else {
                titleRes = R.string.pref_hide_favorites_labels
                summaryRes = R.string.pref_hide_favorites_labels_summary
            }

            // The home tiles take the switch's new value.
            checkedChangeListener = TwoStatePreference.OnCheckedChangeListener { preference, view, value ->
                appComponent.settings.homeScreen.hsiList().forEach { it.setHideLabel(value) }
                // Each toggle records the key, whichever way it went.
                changedKeys.add("dralalio.launcher.key.HIDE_DESKTOP_LABELS")

                true
            }
        }
        builder.addPreference(pHideDesktopLabels)

        // This switch has no listener here, so changes to it are neither pushed anywhere nor
        // recorded.
        val pGridLayout = SwitchPreference("dralalio.launcher.key.GRID_LAYOUT").apply {
            titleRes = R.string.pref_grid_layout
            summaryRes = R.string.pref_grid_layout_summary
        }
        builder.addPreference(pGridLayout)

        val pBackgroundColor = Preference("KEY_BACKGROUND_COLOR_MODE").apply {
            titleRes = R.string.pref_background_color_mode
            clickListener = Preference.OnClickListener { preference, view ->
                appComponent.themingManager.showBackgroundColorDialog(WeakReference(view.view.context as Activity))

                false
            }
        }
        builder.addPreference(pBackgroundColor)

        // Stored so updateBackgroundSummary can reach it once buildScreen finishes.
        backgroundColorPreference = pBackgroundColor

        val pTextColor = Preference("KEY_TEXT_COLOR_MODE").apply {
            titleRes = R.string.pref_on_wallpaper_color_mode
            clickListener = Preference.OnClickListener { preference, view ->
                appComponent.themingManager.showTextColorDialog()
                false
            }
        }
        builder.addPreference(pTextColor)

        // Stored for updateTextColorSummary.
        textColorPreference = pTextColor

        // These run only after every Preference field above is assigned. Each helper
        // dereferences its field with !!, so calling one earlier would throw.
        updateIconPackSummary()
        updateBackgroundSummary()
        updateTextColorSummary()

        // The same built screen is both added to the parent builder and returned.
        val build = builder.build()
        toBuilder.addPreference(build)
        return build
    }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        // The base class handles the change first. A null key or an unlisted key does nothing
        // further here.
        super.onSharedPreferenceChanged(prefs, key)

        when(key) {
            "dralalio.launcher.key.USE_BLACK_AS_DARK_THEME" -> {
                updateBackgroundSummary()
            }
            "dralalio.launcher.key.DARK_BACKGROUND_MODE" -> {
                updateBackgroundSummary()
            }
            "dralalio.launcher.key.DARK_TEXT_MODE" -> {
                // The text-mode change both refreshes its summary and is recorded for callers.
                updateTextColorSummary()

                changedKeys.add("dralalio.launcher.key.DARK_TEXT_MODE")
            }
            "dralalio.launcher.key.ICON_PACK_LABEL" -> {
                updateIconPackSummary()
            }
            "dralalio.launcher.key.ICON_PACK_PACKAGE" -> {
                // A package change is only recorded. The visible summary updates through the
                // ICON_PACK_LABEL branch instead.
                changedKeys.add("dralalio.launcher.key.ICON_PACK_PACKAGE")
            }
            "dralalio.launcher.key.FONT_TYPE",
            "dralalio.launcher.key.CUSTOM_FONT_FILE_NAME",
            "dralalio.launcher.key.CUSTOM_FONT_USE_HYBRID_MODE" -> {
                // Any of the three font keys refreshes the font summary and records the single
                // FONT_TYPE key. This branch throws if buildScreen has not run yet.
                fontPreference!!.apply {
                    summary = appComponent.textProvider.currentFontName()
                    notifyChanged()
                }

                changedKeys.add("dralalio.launcher.key.FONT_TYPE")
            }
            "dralalio.launcher.key.ICON_SHAPE" -> {
                // This is null below Oreo, where the summary update is skipped.
                iconShapePreference?.apply {
                    summaryRes = appComponent.iconManager.shapeNameRes
                    notifyChanged()
                }
                // The key is recorded inside a coroutine launched on appComponent, so it may not
                // be in changedKeys yet when this method returns.
                appComponent.launch {
                    changedKeys.add("dralalio.launcher.key.ICON_SHAPE")
                }
            }
        }
    }

    private fun updateIconPackSummary() {
        iconPackPreference!!.apply {
            // When iconManager reports no pack label, the summary falls back to the system-icons
            // string.
            summary = appComponent.iconManager.getIconPackLabel() ?: context.getString(R.string.icon_pack_system)
            notifyChanged()
        }
    }

    private fun updateBackgroundSummary() {
        backgroundColorPreference!!.apply {
            // The summary text comes from themingManager and is pushed to the row with
            // notifyChanged.
            summary = appComponent.themingManager.getBackgroundColorDescription()
            notifyChanged()
        }
    }

    private fun updateTextColorSummary() {
        textColorPreference!!.apply {
            // Works the same way as the background helper, but uses the text-colour description.
            summary = appComponent.themingManager.getTextColorDescription()
            notifyChanged()
        }
    }
}
