package app.purchase

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.icon.IconManager
import dralalio.launcher.scrollbar.SectionInfo
import dralalio.launcher.util.ActivityAnimations
import dralalio.launcher.util.AndroidVersions
import dralalio.launcher.util.LauncherUtil

class AppInfoItem(launcher: LauncherComponent, info: InfoSource) :
    ItemInfo(launcher, NotificationOwner(launcher, info), ItemRequest(info.title, 0)) {

    private val componentKey = ComponentUserKey(itemDescriptor, info.componentName)

    private var infoFlags = 0

    private var systemFlag = false

    private var lastUpdateTime = 0L

    private val launchIntent = LauncherUtil.lazy { buildLauncherIntent() }

    private val usageSettingsIntent = LauncherUtil.lazy {
        if (AndroidVersions.isAtLeastPie) {
            Intent("android.settings.action.APP_USAGE_SETTINGS")
                .putExtra(Intent.EXTRA_PACKAGE_NAME, getComponent().packageName)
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
     * Fixed at construction: components in another profile are started through the shortcut
     * manager instead of a direct intent.
     */
    private val isLaunchIntentSupported = launcher.profileManager.isCurrentProfile(componentKey.user)

    init {
        initFromInfo(info)
    }

    private fun buildLauncherIntent(): Intent =
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setComponent(componentKey.componentName)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)

    private fun getLaunchIntent(): Intent = launchIntent.value

    private fun getUsageSettingsIntent(): Intent? = usageSettingsIntent.value

    override fun isPersistable(): Boolean = true

    /**
     * Zero only when none of the bits in 0x580 are set in the info flags; createIcon passes this
     * to the icon shape.
     */
    fun isNotRestricted() = (infoFlags and 0x580) == 0

    override fun onDelete(appComponent: AppComponent) {
        val packageUri = Uri.parse("package:${componentKey.packageName}")
        try {
            // The delete request carries the user so the uninstall targets this item's profile; if
            // no activity handles it, a plain uninstall intent is tried before logging.
            context.startActivity(Intent(Intent.ACTION_DELETE, packageUri)
                .setData(Uri.fromParts("package", componentKey.packageName, componentKey.className))
                .putExtra(Intent.EXTRA_USER, componentKey.user)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (ignored: ActivityNotFoundException) {
            try {
                context.startActivity(Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e: ActivityNotFoundException) {
                ErrorHandler.logMissingActivity(context)
                logError(e)
            }
        }
    }

    override fun createIcon(): Drawable? {
        return try {
            // Any failure while reading or decoding the stored icon yields null rather than
            // propagating.
            launcherComponent.dataStore.iconStore.readIconBytes(itemKey.id)?.let { bytes ->
                IconManager.createFromBytes(bytes)?.let { icon ->
                    icon.setShape(isNotRestricted())
                    icon
                }
            }
        } catch (ignored: Exception) {
            null
        }
    }

    fun launchFromView(v: View) {
        getUsageSettingsIntent()?.apply {
            val context = context
            withNewTaskFlags()
            setSourceBounds(getBounds(v))
            try {
                context.startActivity(this, ActivityAnimations.getBundle(v) ?: ActivityAnimations.getDefaultBundle(context))
            } catch (e: ActivityNotFoundException) {
                ErrorHandler.logMissingActivity(context)
            } catch (e: Exception) {
                ErrorHandler.logException(context, e)
            }
        } ?: run {
            ErrorHandler.logNoIntent(context)
        }
    }

    override fun isEditable(): Boolean = (infoFlags and 0x40) == 0x40

    fun isSystemApp(): Boolean = systemFlag

    fun hasLaunchIntent(): Boolean = getUsageSettingsIntent() != null

    override fun isDraggable(): Boolean = true

    fun getComponent() = componentKey

    override fun isIconLoadable(): Boolean = (infoFlags and 0x300) == 0

    fun getLastUpdateTime(): Long = lastUpdateTime

    override fun onSetupView(appComponent: AppComponent, r: Rect, b: Bundle){
        appComponent.getShortcutManager().setBounds(componentKey, r, b)
    }

    override fun onOpen(appComponent: AppComponent, v: View?, tile: Tile, b: Bundle) {
        try {
            if (isLaunchIntentSupported) {
                // The cached launch intent is mutated in place, so the source bounds from the
                // previous launch are overwritten, or cleared when there is no view.
                getLaunchIntent().setSourceBounds(if (v != null) getBounds(v) else null)
                context.startShortcut(getLaunchIntent(), b)
            } else {
                appComponent.getShortcutManager().startComponent(componentKey, if (v != null) getBounds(v) else null, b)
            }
            // Reached only when the start call did not throw.
            requestRefresh(appComponent, tile)
        } catch (e: Exception) {
            // The error popup needs an anchor view, so without one the failure is only logged.
            if (!isIconLoadable() && v != null) {
                ErrorPopup.showShortcutError(appComponent, v, this)
            } else {
                ErrorHandler.logMissingActivity(context)
            }
        }
    }

    override fun isPinnable() = !systemFlag

    override fun isIconCached(): Boolean {
        return isIconLoadable()
    }

    fun initFromInfo(info: InfoSource) {
        // An item is bound to one component for its whole life; refreshing it from info for a
        // different component fails here.
        require(componentKey.packageName == info.packageName && componentKey.className == info.componentName) {
            "Component name doesn't match: ${componentKey.componentName} vs ${ComponentName(info.packageName, info.componentName)}"
        }
        // Bit 8 of the info flags marks a system app, which makes the item unpinnable.
        systemFlag = info.flags and 8 != 0
        infoFlags = info.flags
        lastUpdateTime = info.lastUpdateTime
        initItem(info.title, info.label, info.user, null, info.icon, SectionInfo(info.user), info.spanX, info.spanY)
    }

}
