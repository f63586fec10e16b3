/*
 * Turns shortcut data into ShortcutEntity rows for the shortcut table. toEntity copies a
 * ShortcutRecord into a type 0 row, storing its icon as PNG bytes and deriving weight and state
 * from the pin and enabled flags. createEntity reads the extras of a create-shortcut result intent
 * into a type 1 row with a random id, keeping the target intent as a URI string. applyDefaults
 * works on a row from either builder: it sets the pin weight and, when only an icon resource name
 * is stored, loads that drawable from the owning package.
 */
package dralalio.launcher.shortcut

import android.content.Intent
import android.graphics.Bitmap
import android.util.DisplayMetrics
import dralalio.launcher.core.ExtendedLauncherComponent
import dralalio.launcher.icon.IconManager
import java.util.UUID

/**
 * Builds the database rows of shortcuts: from an app shortcut of LauncherApps, or from the result
 * intent of a legacy create-shortcut activity.
 */
class ShortcutEntityFactory(private val core: ExtendedLauncherComponent) {

    fun toEntity(record: ShortcutRecord, pinned: Boolean): ShortcutEntity {
        // A failing icon load is caught, so the row is still built, just without icon data.
        val icon = try {
            record.getIcon(DisplayMetrics.DENSITY_XHIGH)
        } catch (e: Exception) {
            null
        }
        // rank fills both priority and sortIndex, and lastUsed holds the record's userId. Weight
        // is 1 when either the caller or the record pins the shortcut; state is 0x20 for a
        // disabled shortcut, else 0.
        return ShortcutEntity(
            type = 0,
            shortcutId = record.id,
            packageName = record.packageName,
            updateTime = record.lastChangedTimestamp,
            label = record.label,
            activityName = record.activity?.className ?: "",
            category = record.categories.joinToString(","),
            iconName = null,
            extras = null,
            priority = record.rank,
            iconData = IconManager.toBitmap(icon)?.let(IconManager::toPngBytes),
            weight = if (pinned || record.isPinned) 1 else 0,
            lastUsed = record.userId,
            version = 0,
            maxUses = 0,
            sortIndex = record.rank,
            shortName = record.shortLabel?.toString() ?: record.label,
            disabledMessage = record.disabledMessage?.toString(),
        ).also { it.state = if (record.isEnabled) 0 else 0x20 }
    }

    /** A legacy shortcut: the result of ACTION_CREATE_SHORTCUT (EXTRA_SHORTCUT_INTENT/NAME/ICON). */
    @Suppress("DEPRECATION")
    fun createEntity(data: Intent): ShortcutEntity {
        // A missing target intent throws IllegalArgumentException; the name, bitmap and icon
        // resource may each be absent.
        val target = data.getParcelableExtra<Intent>(Intent.EXTRA_SHORTCUT_INTENT)
            ?: throw IllegalArgumentException("No shortcut intent")
        val name = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME) ?: ""
        val bitmap = data.getParcelableExtra<Bitmap>(Intent.EXTRA_SHORTCUT_ICON)
        val iconResource = data.getParcelableExtra<Intent.ShortcutIconResource>(Intent.EXTRA_SHORTCUT_ICON_RESOURCE)
        // The package comes from the target's component, then the intent's package, then the icon
        // resource's package, else "". The intent is kept as toUri(0), which Intent.parseUri can
        // rebuild at launch.
        return ShortcutEntity(
            type = 1,
            shortcutId = UUID.randomUUID().toString(),
            packageName = target.component?.packageName ?: target.`package` ?: iconResource?.packageName ?: "",
            updateTime = System.currentTimeMillis(),
            label = name,
            activityName = target.component?.className ?: "",
            category = "",
            iconName = iconResource?.resourceName,
            intentAction = target.toUri(0),
            extras = null,
            priority = 0,
            iconData = bitmap?.let(IconManager::toPngBytes),
            lastUsed = core.cacheStore.getMySerialNumber(),
            version = 0,
            maxUses = 0,
            sortIndex = 0,
            shortName = name,
        )
    }

    /**
     * A true pinned only raises weight to 1 and never lowers it; false leaves weight unchanged.
     */
    fun applyDefaults(entity: ShortcutEntity, pinned: Boolean) {
        if (pinned) entity.weight = 1
        if (entity.iconData == null && entity.iconName != null) {
            val pm = core.context.packageManager
            entity.iconData = try {
                val res = pm.getResourcesForApplication(entity.packageName)
                // getIdentifier with null type and package needs a fully qualified
                // "package:type/entry" name, the form of ShortcutIconResource.resourceName. If the
                // package or resource is missing, the exception is caught and iconData stays null.
                val drawable = res.getDrawable(res.getIdentifier(entity.iconName, null, null), null)
                IconManager.toBitmap(drawable)?.let(IconManager::toPngBytes)
            } catch (e: Exception) {
                null
            }
        }
    }
}
