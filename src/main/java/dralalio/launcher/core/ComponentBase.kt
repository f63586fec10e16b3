/*
 * Holds the services that AppComponent inherits. Superclass initializers run first, so these exist
 * before any AppComponent property is built. Declaration order matters here: sesame takes
 * edgeHost, and shortcutManager takes launcherApps and sesame.
 */
package dralalio.launcher.core

import app.purchase.CalendarManager
import app.purchase.ShortcutAppsCallback
import app.purchase.TaskTracker
import dralalio.launcher.sesame.SesameIntegration
import dralalio.launcher.shortcut.ShortcutManager
import dralalio.launcher.weather.WeatherManager

open class ComponentBase(params: AppComponent.Params) : ExtendedLauncherComponent(params){
    val calendarManager = CalendarManager(this)
    val weather = WeatherManager(this)
    val launcherApps = ShortcutAppsCallback(this)
    val edgeHost = TaskTracker(this)
    /**
     * Must stay below edgeHost, because an initializer that read edgeHost earlier would get an
     * unset value.
     */
    val sesame = SesameIntegration(this, this.edgeHost)
    /**
     * Needs launcherApps and sesame, both built above.
     */
    val shortcutManager = ShortcutManager(this, this.launcherApps, this.sesame)
}
