/*
 * Wraps one installed app's launcher activity, for one user profile, as a launcher item that can
 * be opened, uninstalled, pinned, dragged and shown with its usage settings. initFromInfo copies
 * the package's flags, label, icon and spans into the item at construction and again on refresh.
 * The launch and usage-settings intents are built lazily once and then reused, so each open or
 * settings call mutates the same instance. Opening starts the intent directly for the current
 * profile and goes through launcherApps otherwise. Failures are reported as toasts through
 * ErrorHandler, or as a popup anchored to a view through ErrorPopup.
 */
package app.purchase

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherComponent
import android.os.Process
import dralalio.launcher.scrollbar.LetterItem
import dralalio.launcher.util.ActivityAnimations
import dralalio.launcher.util.AndroidVersions
import common.withNewTaskFlags
import dralalio.launcher.util.LauncherUtil

class AppInfoItem(launcher: LauncherComponent, info: InfoSource) :
    ItemInfo(launcher, ControllerKey(info.packageName, info.user), ItemRequest(info.id, 0)) {

    /**
     * Pairs the inherited itemDescriptor with the activity's class name; every intent and icon
     * lookup below uses it.
     */
    private val componentKey = ComponentUserKey(itemDescriptor, info.className)

    private var infoFlags = 0

    private var systemFlag = false

    private var lastUpdateTime = 0L

    /**
     * Built on first use and cached, so the source bounds set in onOpen stay on this one Intent
     * until the next open.
     */
    private val launchIntent = LauncherUtil.createLazy { buildLauncherIntent() }

    /**
     * Built on first use and cached, so the package-manager query runs once per item; it is null
     * before Android P.
     */
    private val usageSettingsIntent = LauncherUtil.createLazy {
        if (AndroidVersions.isAtLeastPie) {
            Intent("android.settings.action.APP_USAGE_SETTINGS")
                .putExtra(Intent.EXTRA_PACKAGE_NAME, component.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .takeIf { intent ->
                    // Only offered when some resolved activity has non-zero application flags
                    context.packageManager.queryIntentActivities(intent, 0)
                        .any { (it?.activityInfo?.applicationInfo?.flags ?: 0) != 0 }
                }
        } else {
            null
        }
    }

    /**
     * A plain startActivity only reaches the current profile, so items of another profile must be
     * started through launcherApps instead.
     */
    private val isLaunchIntentSupported = componentKey.user == null || componentKey.user == Process.myUserHandle()

    init {
        initFromInfo(info)
    }

    private fun buildLauncherIntent(): Intent =
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setComponent(componentKey.componentName)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)

    private fun getLaunchIntent(): Intent = launchIntent.value

    private fun getUsageSettingsIntent(): Intent? = usageSettingsIntent.value

    override val isPersistable: Boolean
        get() = true

    /**
     * True only when none of the bits in the mask 0x580 are set; for example, flags 0x80 gives
     * false.
     */
    fun isNotRestricted() = (infoFlags and 0x580) == 0

    override fun onDelete(appComponent: AppComponent) {
        // Used only by the fallback below; the first intent replaces its data with a URI that also
        // carries the class name.
        val packageUri = Uri.parse("package:${componentKey.packageName}")
        try {
            context.startActivity(Intent(Intent.ACTION_DELETE, packageUri)
                .setData(Uri.fromParts("package", componentKey.packageName, componentKey.className))
                .putExtra(Intent.EXTRA_USER, componentKey.user)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (ignored: ActivityNotFoundException) {
            // The fallback carries no EXTRA_USER, so it targets the package without naming a
            // profile.
            try {
                context.startActivity(Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e: ActivityNotFoundException) {
                ErrorHandler.showActivityNotFound(context)
                logError(e)
            }
        }
    }

    override fun createIcon(): Drawable? {
        return try {
            // The custom icon, else the icon pack's, else the app's own (shaped).
            // Any failure while reading or decoding the stored icon yields null rather than
            // propagating.
            (launcher.iconManager.getAppIcon(launcher.database.iconDao, itemModel, componentKey)
                ?: context.packageManager.getActivityIcon(componentKey.component)).also {
                // The icon is grey while the app's profile is paused (quiet mode).
                (it as? BitmapIconDrawable)?.setColored(componentKey.user !in launcher.cacheStore.quietModeUsers)
                // The profile's serial number is stored with the icon record, so each icon is tied
                // to the user it was loaded for.
                val serial = launcher.cacheStore.getSerialNumber(componentKey.user)
                launcher.database.itemDao.addItem(IconRequest(componentKey.packageName, componentKey.className, serial, itemModel.id))
            }
        } catch (ignored: Exception) {
            // Any failure here yields no icon, including a failure to write the icon record.
            null
        }
    }

    fun openUsageSettings(v: View) {
        // The flags and bounds are applied to the cached intent, so they remain on it for later
        // calls.
        getUsageSettingsIntent()?.apply {
            withNewTaskFlags()
            setSourceBounds(getBounds(v))
            try {
                // Falls back to the default animation options when none can be built from the
                // view.
                context.startActivity(this, ActivityAnimations.getBundle(v) ?: ActivityAnimations.getDefaultBundle(context))
            } catch (e: ActivityNotFoundException) {
                ErrorHandler.showActivityNotFound(context)
            } catch (e: Exception) {
                ErrorHandler.showError(context, e)
            }
        } ?: run {
            ErrorHandler.showNoIntent(context)
        }
    }

    override val isEditable: Boolean
        get() = (infoFlags and 0x40) == 0x40

    fun isSystemApp(): Boolean = systemFlag

    fun hasUsageSettingsIntent(): Boolean = getUsageSettingsIntent() != null

    override val isDraggable: Boolean
        get() = true

    val component: ComponentUserKey
        get() = componentKey

    override val isIconLoadable: Boolean
        get() = (infoFlags and 0x300) == 0

    fun getLastUpdateTime(): Long = lastUpdateTime

    /** The application flags of the app (bit 8: system app). */
    val flags: Long
        get() = infoFlags.toLong()

    val packageName: String
        get() = componentKey.packageName

    fun infoFlags(): Long = flags

    private fun getBounds(v: View): Rect {
        val location = IntArray(2)
        v.getLocationOnScreen(location)
        // Screen coordinates. For example, a 48x48 view at (100, 200) gives Rect(100, 200, 148,
        // 248).
        return Rect(location[0], location[1], location[0] + v.width, location[1] + v.height)
    }

    override fun onSetupView(appComponent: AppComponent, bounds: Rect, options: Bundle){
        appComponent.launcherApps.startAppDetails(componentKey, bounds, options)
    }

    override fun onOpen(appComponent: AppComponent, view: View?, extraEntry: ExtraEntry?, options: Bundle?) {
        try {
            if (isLaunchIntentSupported) {
                // Both calls return the same lazy instance, so the bounds set here are the ones
                // that get launched.
                getLaunchIntent().setSourceBounds(if (view != null) getBounds(view) else null)
                context.startShortcut(getLaunchIntent(), options)
            } else {
                appComponent.launcherApps.startMainActivity(componentKey, if (view != null) getBounds(view) else null, options)
            }
            // Reached only when the start did not throw, so failed opens are not recorded.
            recordLaunch(appComponent, extraEntry)
        } catch (e: Exception) {
            // The error popup needs an anchor view, so without one the failure only shows a toast.
            if (!isIconLoadable && view != null) {
                ErrorPopup.showShortcutError(appComponent, view, this)
            } else {
                ErrorHandler.showActivityNotFound(context)
            }
        }
    }

    /**
     * System apps cannot be pinned.
     */
    override fun isPinnable() = !systemFlag


    /** The app's stored data changed (e.g. its work profile was paused): its icon is made again, grey while paused. */
    fun applyAppData(update: AppUpdate) {
        // Nothing is read from update; only the cached-icon state is reset.
        isIconCached = false
    }

    fun initFromInfo(info: InfoSource) {
        // On a mismatch this throws IllegalArgumentException, so the item is never refreshed from
        // another component's data.
        require(componentKey.packageName == info.packageName && componentKey.className == info.className) {
            "Component name doesn't match: ${componentKey.componentName} vs ${ComponentName(info.packageName, info.className)}"
        }
        // Here `and` binds tighter than `!=`. For example, flags 0x89 has bit 8 set, so the app
        // counts as a system app.
        systemFlag = info.flags and 8 != 0
        infoFlags = info.flags
        lastUpdateTime = info.lastUpdateTime
        // The label fills both text slots, and its LetterItem gives the item's scrollbar letter.
        bindData(info.id, info.label, info.label, info.icon, 0, LetterItem(info.label), info.spanX, info.spanY)
    }

}

private fun ActivityAnimations.getBundle(view: View) = makeBundle(view)

private fun ActivityAnimations.getDefaultBundle(context: Context) = makeDefaultBundle(context)

/** Starts an app's launcher activity (a "shortcut" to the app). */
private fun Context.startShortcut(intent: Intent, options: Bundle?) = startActivity(intent, options)

/** The toasts an app item shows when it can't be opened. */
object ErrorHandler {
    // Shows the same app-unavailable message as showNoIntent.
    fun showActivityNotFound(context: Context) = CrashReporter.showAppUnavailable(context)

    fun showError(context: Context, e: Throwable) = CrashReporter.showError(context, e)

    fun showNoIntent(context: Context) = CrashReporter.showAppUnavailable(context)
}

/** The error shown on an item's tile when its shortcut can't be started. */
object ErrorPopup {
    /**
     * Only the view's context is passed on.
     */
    fun showShortcutError(appComponent: AppComponent, view: View, item: ItemInfo) = CrashReporter.showShortcutError(view.context)
}
