/*
 * An abstract launcher item for one app component, with two concrete variants: one built from a
 * package manager ActivityInfo and one from a LauncherActivityInfo. The constructor passes the
 * ItemInfo superclass a ControllerKey made from the component's package and user, plus an
 * ItemRequest carrying the flags. It then binds the label. Each variant supplies its icon in
 * createIcon by loading a drawable and passing it through adaptIcon, which hands it to the icon
 * cache together with the controller key's user.
 */
package dralalio.launcher.shortcut

import android.content.pm.ActivityInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import app.purchase.ComponentUserKey
import app.purchase.ControllerKey
import app.purchase.ExtraEntry
import app.purchase.ItemInfo
import app.purchase.ItemRequest
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.icon.IconCache
import dralalio.launcher.scrollbar.ScrollbarItem

abstract class AppShortcut : ItemInfo {
  val component: ComponentUserKey
  /**
   * Read from the superclass's itemDescriptor on every access rather than stored in this class.
   */
  protected val controllerKey: ControllerKey get() = itemDescriptor
  private val iconCache: IconCache

  constructor(
      launcherComponent: LauncherComponent, component: ComponentUserKey, label: CharSequence,
      flags: Int, iconCache: IconCache) : super(
      launcherComponent,
      ControllerKey(
          component.packageName, component.user),
      ItemRequest(flags, 5)) {
    this.component = component
    this.iconCache = iconCache
    // Runs after both fields are assigned, so the label is bound only once the object is fully set
    // up.
    setLabel(flags, label)
  }

  /**
   * A non-String CharSequence is flattened with toString, so any styling spans are dropped; apart
   * from the flags and text, every other bindData argument is fixed.
   */
  fun setLabel(flags: Int, label: CharSequence) = bindData(flags,
      when (label) {
        is String -> label
        else -> label.toString()
      }, "#", null, 0, ScrollbarItem.none, 0, 0)

  protected fun adaptIcon(drawable: Drawable): Drawable =
      iconCache.makePersistable(drawable, controllerKey.user)

  /**
   * Shortcuts cannot be opened through this item: any call throws UnsupportedOperationException.
   */
  override fun onOpen(
      appComponent: AppComponent, view: View?, extraEntry: ExtraEntry?, options: Bundle?
  ) = throw UnsupportedOperationException()

  /**
   * The user comes from launcherComponent.cacheStore rather than from the ActivityInfo, which
   * carries no user.
   */
  class ActivityShortcut(
      launcherComponent: LauncherComponent,
      private val activityInfo: ActivityInfo, private val packageManager: PackageManager, flags:
      Int, iconCache: IconCache) : AppShortcut(
      launcherComponent, ComponentUserKey(activityInfo.packageName,
      activityInfo.name,
      launcherComponent.cacheStore.user),
      activityInfo.loadLabel(packageManager), flags, iconCache) {
    // Loads the icon from the package manager again on each call.
    override fun createIcon(): Drawable = adaptIcon(activityInfo.loadIcon(packageManager))
  }

  class LauncherActivityShortcut(
      launcherComponent: LauncherComponent, val launcherActivityInfo:
      LauncherActivityInfo, flags: Int, iconCache: IconCache) : AppShortcut(
      launcherComponent, ComponentUserKey(launcherActivityInfo), launcherActivityInfo.label,
      flags, iconCache) {
    override fun createIcon(): Drawable = adaptIcon(launcherActivityInfo.getIcon(
          launcher.iconManager.iconDensityValue))
  }
}
