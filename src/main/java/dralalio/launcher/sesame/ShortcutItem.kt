/*
 * Shows a Sesame shortcut as a list item of type 3 at an index the caller gives. Construction
 * looks up a secondary label in the icon database and binds the plain label. For a suggestion, the
 * icon is drawn from the label alone. For a quickSearch, it tries stored icon bytes for the
 * component and then for the package. Any other case, or a failed lookup, uses the resolver icon
 * wrapped by iconFactory. Opening hands the shortcut to shortcutManager, and getFilteredActions
 * picks its sms, email and call actions.
 */
package dralalio.launcher.sesame

import android.content.ComponentName
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import app.purchase.ControllerKey
import app.purchase.ExtraEntry
import app.purchase.ItemInfo
import app.purchase.ItemRequest
import app.purchase.labelResultOf
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.icon.IconCache
import dralalio.launcher.icon.IconManager
import dralalio.launcher.scrollbar.ScrollbarItem
import dralalio.launcher.util.LauncherUtil
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.ShortcutAction

class ShortcutItem(
        component: LauncherComponent,
        val shortcut: SesameShortcut,
        index: Int,
        private val iconFactory: IconCache
) : ItemInfo(
        component,
        ControllerKey(shortcut.packageName ?: "ninja.sesame.app.edge", component.cacheStore.user),
        ItemRequest(index, 3)
) {
    /**
     * Null for suggestion and appComponent types; other types use the package's stored label for
     * the current locale, or null when no label result exists.
     */
    val secondaryLabel = if (shortcut.type == "suggestion" || shortcut.type == "appComponent") {
        null
    } else {
        labelResultOf(
                component.database.iconDao
                        .findIcon(shortcut.packageName, component.cacheStore.locale)
        )?.label
    }

    init {
        // The check comes after the secondaryLabel lookup, since property initializers run before
        // this block.
        LauncherUtil.assertMainThread()
        bindLabel(index)
    }

    fun bindLabel(index: Int) {
        bindData(index, shortcut.plainLabel, "#", null, 0, ScrollbarItem.none, 0, 0)
    }

    override fun createIcon(): Drawable {
        if (shortcut.type == "suggestion") {
            // Suggestions get an icon built with no URI, returned without wrapping.
            return ShortcutIconResolver.createShortcutIcon(launcher, null, shortcut.plainLabel, shortcut.packageName)
        } else if(shortcut.type == "quickSearch") {
            shortcut.packageName?.let { packageName ->
                val className = shortcut.componentName?.let {
                    // A missing or unparsable componentName leaves className null, making both
                    // lookups below the same query.
                    ComponentName.unflattenFromString(it)?.className
                }

                // Fall back to the package-level icon when the component has none
                val bytes = launcher.database.iconDao.loadIconBytes(
                        packageName,
                        className,
                        launcher.cacheStore.locale
                ) ?: launcher.database.iconDao.loadIconBytes(
                        packageName,
                        null,
                        launcher.cacheStore.locale
                )

                if (bytes != null) {
                    // If decoding fails, control falls through to the generic icon below.
                    IconManager.decodeIconBitmap(bytes)?.let { return it }
                }
            }
        }

        val icon = ShortcutIconResolver.createShortcutIcon(launcher, shortcut.iconUri, shortcut.plainLabel, shortcut.packageName)

        // Wrapping applies only on this path; decoded bitmaps and suggestion icons are returned
        // unwrapped.
        return iconFactory.wrapIcon(icon, 0, launcher.iconManager.isReshapeNonAdaptiveIcons)
    }

    override val isDraggable: Boolean
        get() = true

    override fun onOpen(appComponent: AppComponent, view: View?, extraEntry: ExtraEntry?, options: Bundle?) {
        appComponent.shortcutManager.handleSesameShortcut(shortcut)
    }

    fun getFilteredActions(): List<ShortcutAction> {
        // Keeps sms, email and call actions in their original order; any other category is
        // dropped.
        return shortcut.actions.filter {
            it.category == "sms" ||
                    it.category == "email" ||
                    it.category == "call"
        }
    }

    companion object
}
