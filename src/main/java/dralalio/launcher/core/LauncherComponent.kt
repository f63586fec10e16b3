package dralalio.launcher.core

import android.content.Context
import android.content.SharedPreferences
import app.purchase.Analytics
import app.purchase.CacheStore
import app.purchase.PackageWatcher
import app.purchase.ClockWidget
import app.purchase.Entitlements
import app.purchase.PermissionChecks
import app.purchase.PermissionManager
import app.purchase.ScrollPreferences
import app.purchase.StateStore
import app.purchase.TimerRegistry
import app.purchase.buildDispatcher
import dralalio.launcher.backend.NetworkClient
import dralalio.launcher.dialog.DialogManager
import dralalio.launcher.icon.IconManager
import dralalio.launcher.savesystem.Database
import dralalio.launcher.savesystem.SaveStore
import dralalio.launcher.scrollbar.DefaultItems
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * Container for properties that must be kept alive over the lifetime of the app.
 */
open class LauncherComponent(params: AppComponent.Params) : CoroutineScope, Disposable {
  /**
   * Parent coroutine scope holder.
   */
  private val appScope = ScopeHolder()

  /**
   * Disposables registered through addListener, disposed in insertion order by dispose().
   */
  private val listeners = mutableListOf<Disposable>()

  /**
   * Application's [Context].
   */
  val context = params.context
  /**
   * Launcher's [Database].
   */
  val database = params.database
  /**
   * Launcher's [SharedPreferences].
   */
  val preferences = params.preferences
  /**
   * Remote config store.
   */
  val saveSystem = params.saveManager
  /**
   * Preferences-backed save store, part of the system state key.
   */
  val saveStore = SaveStore(preferences)
  /**
   * Timer registry.
   */
  val timers = TimerRegistry()
  /**
   * Dispatcher built with all of its options turned on.
   */
  val dispatcher = buildDispatcher {
    // Unknown keys in input are skipped instead of failing decoding.
    ignoreUnknownKeys = true
    isLenient = true
    // Properties equal to their default are still written, so encoded output always carries every
    // field.
    encodeDefaults = true
    // Invalid or null input values for non-nullable fields fall back to the property default.
    coerceInputValues = true
  }
  /**
   * Entitlements.
   */
  val resourceManager = Entitlements(context)
  val entitlements: Entitlements get() = resourceManager
  /**
   * Permission checks, shared with the permission manager and the shortcut manager.
   */
  val backupManager = PermissionChecks()
  /**
   * Permission manager.
   */
  val permissionManager = PermissionManager(context, backupManager)
  /**
   * State store fed by the products loader.
   */
  val stateStore = StateStore()
  /**
   * Dialog manager.
   */
  val dialogManager = DialogManager(context)
  /**
   * Analytics.
   */
  val wallpaperManager = Analytics(context, preferences)
  val analytics: Analytics get() = wallpaperManager
  /**
   * Scroll preferences.
   */
  val widgetManager = ScrollPreferences(context, preferences)
  /**
   * Cache store.
   */
  val cacheStore = CacheStore.create(context)
  /**
   * Icon manager.
   */
  val iconProvider = IconManager(context, preferences, cacheStore)
  val iconManager: IconManager get() = iconProvider
  /**
   * Clock widget.
   */
  val lockHandler = ClockWidget(this)

  /**
   * Package added/removed receiver.
   */
  val packageWatcher = PackageWatcher(context)

  /**
   * Client of the launcher's backend (weather, stream).
   */
  val networkClient = NetworkClient(preferences)

  /**
   * Scrollbar default items.
   */
  val scrollbarConfig = DefaultItems(context)

  /**
   * Add new disposable instance that should be disposed together with this component.
   */
  fun addListener(listener: Disposable) {
    // Duplicates are not filtered, so a listener added twice is disposed twice.
    listeners += listener
  }

  /**
   * Evaluated on every access, so each launch combines a freshly obtained element with the shared
   * parent scope.
   */
  override val coroutineContext: CoroutineContext
    get() = Dispatchers.Main + appScope.scope

  override fun dispose() {
    // Listeners go first so none of them can still use the database after it is closed.
    listeners.forEach(Disposable::dispose)
    database.close()
  }
}
