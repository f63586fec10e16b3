/*
 * Keeps the launcher's light or dark theme and its text color in step with the wallpaper and with
 * the user's stored choices. New wallpaper colors arrive through pickWallpaper, which stores them
 * in preferences, recomputes AppCompat's default night mode and the dark-text flag, asks for the
 * home screen to be recreated when the text flag flips, and publishes the new ThemeState through
 * live data. The two dialog builders save the user's text mode, background mode and black-theme
 * switch, then call the same update methods. The remaining methods wrap WallpaperManager calls:
 * taps, offsets, suggested dimensions and opening a picker.
 */
package app.purchase

import android.app.Activity
import android.app.Application
import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.os.IBinder
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.MutableLiveData
import dralalio.launcher.core.Disposable
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.dialog.SelectionSheetModel
import dralalio.launcher.util.ActivityAnimations
import dralalio.launcher.util.AndroidVersion
import dralalio.launcher.util.LightStatusBarHelper
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.isPackageInstalled
import common.withNewTaskFlags
import dralalio.launcher.R
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Background modes: 0 automatic, 1 light, 2 dark, 3 hybrid.
// Text modes: 0 automatic, 1 light, 2 dark.
open class ThemingManager(val host: LauncherComponent) : Disposable {

    private val context = host.context
    private val preferences = host.preferences

    /**
     * Latest wallpaper state; the live data below can lag behind it when a caller has pushed
     * another value.
     */
    private var wallpaperInfo = ThemeState.load(context, preferences)

    /**
     * Derived by updateDarkText from the stored text mode and the wallpaper flag; it is only
     * correct once init has run.
     */
    private var darkText = false
    /**
     * Read once here, then changed only through setUseBlackAsDarkTheme.
     */
    private var useBlackAsDarkTheme =
            preferences.getBoolean("dralalio.launcher.key.USE_BLACK_AS_DARK_THEME", false)

    /**
     * Starts equal to wallpaperInfo, so the first setWallpaperInfo call passes its equality check
     * and updates observers.
     */
    private val wallpaperInfoLiveData = MutableLiveData(wallpaperInfo)

    val wallpaperManager = WallpaperManager.getInstance(context)

    /**
     * Registers with the host before computing the initial night mode and text flag from the
     * stored preferences.
     */
    init {
        host.addListener(this)
        updateNightMode()
        updateDarkText()
    }

    val settingsThemeRes: Int
        get() = if (useBlackAsDarkTheme) R.style.SettingsTheme_Black else R.style.SettingsTheme

    val detailsThemeRes: Int
        get() = if (useBlackAsDarkTheme) R.style.DetailsTheme_Black else R.style.DetailsTheme

    /**
     * Picks one of four home themes: the black flag chooses the Black variant and darkText the
     * DarkText variant, so both true gives DarkText_Black.
     */
    val baseThemeRes: Int
        get() = when {
            useBlackAsDarkTheme -> when {
                darkText -> R.style.BaseHomeTheme_Extras_Colors_DarkText_Black
                else -> R.style.BaseHomeTheme_Extras_Colors_Black
            }
            darkText -> R.style.BaseHomeTheme_Extras_Colors_DarkText
            else -> R.style.BaseHomeTheme_Extras_Colors
        }

    /**
     * These getters read preferences on every access, so they see values written by apply()
     * straight away.
     */
    private val darkTextMode
        get() = preferences.getInt("dralalio.launcher.key.DARK_TEXT_MODE", 0)

    private val darkBackgroundMode
        get() = preferences.getInt("dralalio.launcher.key.DARK_BACKGROUND_MODE", 0)

    private val isWallpaperDarkBackground
        get() = preferences.getBoolean("dralalio.launcher.key.WALLPAPER_DARK_BACKGROUND", false)

    private val isWallpaperDarkText
        get() = preferences.getBoolean("dralalio.launcher.key.WALLPAPER_DARK_TEXT", false)

    /**
     * Any mode outside 0 to 2 throws SwitchCaseException.
     */
    private fun textColorLabel(mode: Int) = context.getText(when (mode) {
        0 -> R.string.text_color_automatic
        1 -> R.string.text_color_light
        2 -> R.string.text_color_dark
        else -> throw SwitchCaseException(mode)
    })

    /**
     * The label for mode 0 depends on the OS version: Android 10 and up shows the system label,
     * versions before Pie show automatic, and Pie itself shows hybrid.
     */
    private fun backgroundColorLabel(mode: Int) = context.getText(when (mode) {
        0 -> when {
            AndroidVersion.isAtLeastAndroid10 -> R.string.background_color_system
            !AndroidVersion.isAtLeastPie -> R.string.background_color_automatic
            else -> R.string.background_color_hybrid
        }
        1 -> R.string.background_color_light
        2 -> R.string.background_color_dark
        3 -> R.string.background_color_hybrid
        else -> throw SwitchCaseException(mode)
    })

    /**
     * Disposal only runs the onThemeUpdated hook, which does nothing in this class.
     */
    override fun dispose() = onThemeUpdated()

    /**
     * A wallpaper change reruns the color pick with isManual set to false.
     */
    open fun onWallpaperChanged() {
        pickWallpaper(false)
    }

    /**
     * Before Nougat the permission check does not exist, so setting the wallpaper is treated as
     * allowed.
     */
    private fun canSetWallpaper() =
            if (AndroidVersion.isAtLeastNougat) wallpaperManager.isSetWallpaperAllowed else true

    private fun setWallpaperInfo(info: ThemeState) {
        // The live data only follows the new info while it still shows the current one.
        val isEqual = wallpaperInfoLiveData.value == wallpaperInfo
        wallpaperInfo = info
        if (isEqual) setWallpaperInfoIfChanged(info)
    }

    /**
     * Public, so a caller can push a value other than wallpaperInfo; after that, setWallpaperInfo
     * stops forwarding until the two match again. postValue delivers to observers later on the
     * main thread.
     */
    fun setWallpaperInfoIfChanged(info: ThemeState) {
        if (info != wallpaperInfoLiveData.value) wallpaperInfoLiveData.postValue(info)
    }

    fun sendWallpaperTap(windowToken: IBinder, point: Point) {
        // Sends the tap command at the point's coordinates, with z set to 0 and no extras.
        wallpaperManager.sendWallpaperCommand(windowToken, "android.wallpaper.tap", point.x, point.y, 0, null)
    }

    fun centerWallpaperOffsets(windowToken: IBinder) {
        try {
            // Offsets the wallpaper to x 0 and y 0.5; any exception is swallowed.
            wallpaperManager.setWallpaperOffsets(windowToken, 0f, 0.5f)
        } catch (e: Exception) {
            // Failing to set the offsets is not fatal.
        }
    }

    fun suggestWallpaperDimensions() {
        // Runs on the Default dispatcher under the host's scope; failures are reported rather than
        // thrown.
        host.launch(Dispatchers.Default) {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val size = Point()
            // getRealSize includes system decorations, so the suggestion covers the full display.
            windowManager.defaultDisplay.getRealSize(size)
            try {
                wallpaperManager.suggestDesiredDimensions(size.x, size.y)
            } catch (e: Exception) {
                CrashReporter.report(e)
            }
        }
    }

    fun openWallpaperPicker(view: View) {
        // When setting a wallpaper is not allowed, a generic error is shown and no activity
        // starts.
        if (!canSetWallpaper()) {
            CrashReporter.showUnknownError(context)
            return
        }
        // The offset extra is 1 when LightStatusBarHelper is enabled, otherwise 0.
        val intent = Intent("android.intent.action.SET_WALLPAPER")
                .putExtra(
                        "com.android.launcher3.WALLPAPER_OFFSET",
                        if (LightStatusBarHelper.isEnabled) 1 else 0
                )
                .putExtra("com.android.launcher3.WALLPAPER_FLAVOR", "focus_wallpaper")
        // The intent is bound to this package only if the resource string is non-empty and the
        // package is installed; otherwise any activity handling the action can receive it.
        val wallpaperPickerPackage = context.getString(R.string.wallpaper_picker_package)
        val hasWallpaperPickerPackage = wallpaperPickerPackage.isNotEmpty()
                && context.packageManager.isPackageInstalled(wallpaperPickerPackage)
        if (hasWallpaperPickerPackage) {
            intent.setPackage(wallpaperPickerPackage)
        }
        intent.withNewTaskFlags()
        intent.sourceBounds = view.screenBounds
        // Falls back to the default animation bundle when none can be built from the view.
        val animation = ActivityAnimations.makeBundle(view) ?: ActivityAnimations.makeDefaultBundle(context)
        // Both a missing activity and any other failure end in the same error display.
        try {
            context.startActivity(intent, animation)
        } catch (e: ActivityNotFoundException) {
            CrashReporter.showError(context, e)
        } catch (e: Exception) {
            CrashReporter.showError(context, e)
        }
    }

    fun pickWallpaper(isManual: Boolean) {
        // Each flag is compared with its stored value before writing, so only real changes trigger
        // the updates that follow.
        WallpaperSetter(host, wallpaperManager, isManual) { info ->
            val darkBackgroundChanged = isWallpaperDarkBackground != info.isDarkBackground
            val darkTextChanged = isWallpaperDarkText != info.isDarkText
            val editor = preferences.edit()
            editor.putInt("dralalio.launcher.key.WALLPAPER_ID", info.id)
            info.colors.applyTo(editor)
            if (darkBackgroundChanged) {
                editor.putBoolean("dralalio.launcher.key.WALLPAPER_DARK_BACKGROUND", info.isDarkBackground)
            }
            if (darkTextChanged) {
                editor.putBoolean("dralalio.launcher.key.WALLPAPER_DARK_TEXT", info.isDarkText)
            }
            // Must run before updateNightMode and updateDarkText, because both read the wallpaper
            // flags back from preferences.
            editor.apply()
            if (darkBackgroundChanged) {
                updateNightMode()
            }
            if (darkTextChanged) {
                updateDarkText()
                // Only a text-flag change recreates the home screen, since baseThemeRes depends on
                // darkText; a night-mode change goes through AppCompat instead.
                host.permissionChecks.dispatcher.recreateHome()
            }
            setWallpaperInfo(info.colors)
        }
    }

    /**
     * Updates the field and the stored flag but recreates nothing; the dialog decides when to
     * recreate.
     */
    private fun setUseBlackAsDarkTheme(useBlackAsDarkTheme: Boolean) {
        this.useBlackAsDarkTheme = useBlackAsDarkTheme
        val editor = preferences.edit()
        editor.putBoolean("dralalio.launcher.key.USE_BLACK_AS_DARK_THEME", useBlackAsDarkTheme)
        editor.apply()
    }

    /**
     * The default argument reads the stored mode; the text dialog passes its new mode before
     * storing it.
     */
    private fun updateDarkText(mode: Int = darkTextMode) {
        darkText = when (mode) {
            0 -> isWallpaperDarkText
            1 -> false
            2 -> true
            else -> throw SwitchCaseException(mode)
        }
    }

    private fun updateNightMode() {
        val mode = darkBackgroundMode
        val nightMode = when (mode) {
            1 -> AppCompatDelegate.MODE_NIGHT_NO
            2 -> AppCompatDelegate.MODE_NIGHT_YES
            0, 3 -> when {
                // Parsed as (Android 10+ and mode not 3) or wallpaper not dark. Examples: mode 0
                // on Android 10 follows the system; mode 3 on Android 10 with a dark wallpaper
                // gives MODE_NIGHT_YES; mode 0 on Oreo with a light wallpaper gives MODE_NIGHT_NO.
                AndroidVersion.isAtLeastAndroid10 && mode != 3 || !isWallpaperDarkBackground ->
                    if (AndroidVersion.isAtLeastPie) {
                        AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                    } else {
                        AppCompatDelegate.MODE_NIGHT_NO
                    }
                else -> AppCompatDelegate.MODE_NIGHT_YES
            }
            else -> throw SwitchCaseException(mode)
        }
        // Sets the default night mode for the whole app process.
        AppCompatDelegate.setDefaultNightMode(nightMode)
    }

    /**
     * A fixed mode returns only its label; automatic mode also appends the currently resolved
     * light or dark text label.
     */
    fun getTextColorDescription(): CharSequence {
        val mode = darkTextMode
        val label = textColorLabel(mode)
        if (mode != 0) {
            return label
        }
        val wallpaperText = context.getString(
                if (darkText) {
                    R.string.text_color_dark
                } else {
                    R.string.text_color_light
                }
        )
        return context.getString(R.string.concatenation_dot, label, wallpaperText)
    }

    fun getBackgroundColorDescription(): CharSequence {
        val mode = darkBackgroundMode
        val label = backgroundColorLabel(mode)
        // The black-theme label is appended whatever background mode is stored.
        if (useBlackAsDarkTheme) {
            return context.getString(
                    R.string.concatenation_dot,
                    label,
                    context.getText(R.string.pref_use_black_as_dark_theme)
            )
        }
        return label
    }

    fun isDarkText() = darkText

    /**
     * The activity is held weakly and is used only to recreate it after the black-theme switch
     * changes.
     */
    fun showBackgroundColorDialog(activity: WeakReference<out Activity>) {
        val mode = darkBackgroundMode
        val model = SelectionSheetModel<Int>(host, BackgroundColorDialogBuilder(mode, activity))
        host.dialogManager.show(model)
    }

    fun showTextColorDialog() {
        val mode = darkTextMode
        val model = SelectionSheetModel<Int>(host, TextColorDialogBuilder(mode))
        host.dialogManager.show(model)
    }

    protected open fun onThemeUpdated() {}

    /**
     * Captures the text mode that was stored when the dialog opened and compares the selection
     * against it.
     */
    inner class TextColorDialogBuilder(
            private val darkTextMode: Int
    ) : Function1<SelectionSheetModel<Int>.Builder, Unit> {

        override fun invoke(builder: SelectionSheetModel<Int>.Builder) {
            with(builder) {
                setTitleRes(R.string.pref_on_wallpaper_color_mode)
                val values = listOf(0, 1, 2)
                for (value in values) {
                    addRadioButton(value, title = textColorLabel(value))
                }
                // The stored mode opens as the current choice, as -1 for the black theme switch
                // below.
                select(darkTextMode)
                onSelectionComplete { selection ->
                    require(selection.size == 1)
                    val prevDarkText = darkText
                    val newDarkTextMode = selection.single()
                    // Nothing is written when the same mode is chosen again. Home is recreated
                    // only if the resolved flag flips: moving from automatic with a dark wallpaper
                    // to dark keeps darkText true, so nothing is recreated.
                    if (darkTextMode != newDarkTextMode) {
                        updateDarkText(newDarkTextMode)
                        val editor = preferences.edit()
                        editor.putInt("dralalio.launcher.key.DARK_TEXT_MODE", newDarkTextMode)
                        editor.apply()
                        if (prevDarkText != darkText) host.permissionChecks.dispatcher.recreateHome()
                    }
                }
            }
        }
    }

    inner class BackgroundColorDialogBuilder(
            private val darkBackgroundMode: Int,
            private val activity: WeakReference<out Activity>
    ) : Function1<SelectionSheetModel<Int>.Builder, Unit> {

        override fun invoke(builder: SelectionSheetModel<Int>.Builder) {
            with(builder) {
                setTitleRes(R.string.pref_background_color_mode)
                addRadioButton(0, title = backgroundColorLabel(0))
                // Option 3 is offered only on Android 10 and up, where option 0 is labeled as the
                // system setting. The options are listed as 0, 3, 2, 1.
                if (AndroidVersion.isAtLeastAndroid10) {
                    addRadioButton(3, titleRes = R.string.background_color_hybrid)
                }
                addRadioButton(2, title = backgroundColorLabel(2))
                addRadioButton(1, title = backgroundColorLabel(1))
                select(darkBackgroundMode)
                // -1 is the black theme switch, not a background mode.
                addSwitch(
                        -1,
                        titleRes = R.string.pref_use_black_as_dark_theme,
                        messageRes = R.string.pref_use_black_as_dark_theme_summary
                )
                if (useBlackAsDarkTheme) {
                    select(-1)
                }
                onSelectionComplete { selection ->
                    val useBlackAsDarkTheme = selection.contains(-1)
                    if (useBlackAsDarkTheme != this@ThemingManager.useBlackAsDarkTheme) {
                        setUseBlackAsDarkTheme(useBlackAsDarkTheme)
                        val activity = activity.get()
                        // Recreation happens only while the activity is still alive and currently
                        // in night mode.
                        if (activity != null && activity.isNightMode()) {
                            host.permissionChecks.dispatcher.recreateHome()
                            activity.recreate()
                        }
                    }

                    // Takes the first value that is not the switch; if the selection held only -1,
                    // first throws NoSuchElementException.
                    val newDarkBackgroundMode = selection.first { it != -1 }
                    if (darkBackgroundMode != newDarkBackgroundMode) {
                        val editor = preferences.edit()
                        editor.putInt("dralalio.launcher.key.DARK_BACKGROUND_MODE", newDarkBackgroundMode)
                        editor.apply()
                        // Runs after apply(), so darkBackgroundMode already returns the new value.
                        updateNightMode()
                    }
                }
            }
        }
    }

    /**
     * Exposes the mutable live data itself, so holders can post values directly.
     */
    fun getWallpaperInfoLiveData(): MutableLiveData<ThemeState> = wallpaperInfoLiveData

    fun getWallpaperInfo() = wallpaperInfo

    companion object {

        /**
         * Oreo MR1 and later get the DarkBackgroundHost subclass; older versions get this base
         * class.
         */
        fun create(host: LauncherComponent) = when {
            AndroidVersion.isAtLeastOreoMr1 -> DarkBackgroundHost(host)
            else -> ThemingManager(host)
        }

        fun Context.isNightMode(): Boolean {
            // Throws IllegalArgumentException for an Application context.
            require(this !is Application)
            val uiMode = resources.configuration.uiMode
            // Masks the night bits of uiMode and compares them with UI_MODE_NIGHT_YES.
            return uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        }
    }
}

/** The view's bounds on screen. */
private val View.screenBounds: Rect
    get() = IntArray(2).let { view -> getLocationOnScreen(view); Rect(view[0], view[1], view[0] + width, view[1] + height) }
