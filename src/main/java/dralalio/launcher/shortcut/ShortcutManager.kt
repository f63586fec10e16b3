/*
 * Keeps the launcher's shortcut table in step with the system and with Sesame, builds the shortcut
 * lists shown for an app or for the icon picker, and handles pin requests. The constructor
 * registers the manager with the permission checks, the launcher model, the feed manager and the
 * pin helper, so callbacks reach it from all of them. Loading starts from onTick. It is guarded by
 * the in-memory initialized flag and by preference flags that outlive the instance, and database
 * work runs on Dispatchers.IO inside core.launch. Pin flows start an activity with request code
 * 5402 and finish in onActivityResult. That either accepts a PinItemRequest or stores the result
 * as a legacy shortcut intent.
 */
package dralalio.launcher.shortcut

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.IntentSender
import android.content.SharedPreferences
import android.content.pm.LauncherApps
import android.graphics.Rect
import android.os.Bundle
import android.os.UserHandle
import android.widget.Toast
import androidx.core.content.edit
import app.purchase.AppInfoItem
import app.purchase.ComponentUserKey
import app.purchase.ControllerKey
import app.purchase.CrashReporter
import app.purchase.HomeActionDispatcher
import app.purchase.ItemChangeTracker
import app.purchase.ItemInfo
import app.purchase.ItemRequest
import app.purchase.ItemTypeListener
import app.purchase.NamedTimestamp
import app.purchase.ShortcutAppsCallback
import app.purchase.CrashReporter.report as logError
import app.purchase.PermissionChecks
import dralalio.launcher.R
import dralalio.launcher.core.ExtendedLauncherComponent
import dralalio.launcher.icon.IconCache
import dralalio.launcher.sesame.SesameIntegration
import dralalio.launcher.sesame.ShortcutActionItem
import dralalio.launcher.sesame.ShortcutItem
import dralalio.launcher.ui.BaseLauncherActivity
import dralalio.launcher.util.AndroidVersions
import dralalio.launcher.util.ChangeList
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.SwitchCaseException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.ShortcutAction
import java.lang.ref.WeakReference

/**
 * Registers for item types 4 and 9; stored shortcuts of those types are mirrored into the pinned
 * and blacklist feeds.
 */
class ShortcutManager(
  private val core: ExtendedLauncherComponent,
  private val pinHelper: ShortcutAppsCallback,
  private val sesameBridge: SesameIntegration
) : ItemTypeListener(arrayOf(4, 9)), HomeActionDispatcher.Listener, PermissionChecks.PermissionRequirement,
  ShortcutAppsCallback.ShortcutListener {

  /**
   * Holds both initialization flags and the EXPAND_SHORTCUTS switch read by itemsFor.
   */
  private var prefs: SharedPreferences = core.preferences
  /**
   * Set once a load is started, even if that load later fails, so initializeShortcuts acts at most
   * once per instance until a reinitialize call clears it.
   */
  private var initialized = false

  init {
    core.permissionChecks.dispatcher.addListener(this)
    core.permissionChecks.addListener(this)
    core.launcherModel.addListener(this)
    core.feedManager.addListener(this)
    pinHelper.listener = this
  }

  override fun onDataChanged(
    type: Int,
    old: List<ItemInfo>,
    new: List<ItemInfo>,
    moved: Collection<ItemInfo>,
    changed: Collection<ItemInfo>
  ) {
    // The feed hands in its added items as moved and its removed ones as changed
    // (ItemTypeListener.onItemsReplaced), so the first are added to the lists, the second removed.
    moved.forEach { onItemChanged(type, it) }
    changed.forEach { onItemDeleted(type, it) }
  }

  /**
   * Adds only when the feed does not already hold the item, so repeated change events do not
   * duplicate it; invalid or non-stored items are ignored.
   */
  override fun onItemChanged(type: Int, item: ItemInfo) {
    if (item is StoredShortcutItem && item.isValid) {
      if (type == 9 && !core.feedManager.blacklistFeed.containsItem(item)) {
        core.feedManager.blacklistFeed.addItems(listOf(item))
      }
      if (type == 4 && !core.feedManager.pinnedFeed.containsItem(item)) {
        core.feedManager.pinnedFeed.addItems(listOf(item))
      }
    }
  }

  /**
   * Mirror of onItemChanged: removes from the matching feed only when the item is present.
   */
  override fun onItemDeleted(type: Int, item: ItemInfo) {
    if (item is StoredShortcutItem && item.isValid) {
      if (type == 4 && core.feedManager.pinnedFeed.containsItem(item)) {
        core.feedManager.pinnedFeed.onItemsRemoved(listOf(item))
      }
      if (type == 9 && core.feedManager.blacklistFeed.containsItem(item)) {
        core.feedManager.blacklistFeed.onItemsRemoved(listOf(item))
      }
    }
  }

  /**
   * Every tick calls in, but after the first pass with host permission the initialized flag turns
   * later calls into no-ops.
   */
  override fun onTick(tick: Long) {
    initializeShortcuts()
  }

  /**
   * Section and refresh events need no work here.
   */
  override fun onSectionsChanged(
    added: List<ItemInfo>,
    updated: List<ItemInfo>,
    removed: List<ItemInfo>
  ) { }

  override fun onRefresh() { }

  /**
   * Without host permission nothing runs and initialized stays false, so a later tick retries. On
   * Nougat MR1 and later, an already loaded store gets a change check and an unloaded one the full
   * load. Below that, the load runs only when its flag is false. That flag defaults to true, so
   * nothing loads until reinitializeBpAppShortcuts clears it.
   */
  private fun initializeShortcuts() {
    if (!initialized && pinHelper.hasShortcutHostPermission()) {
      if (AndroidVersions.isAtLeastNougatMr1) {
        if (isNscInitialized) CheckShortcutsChangedTask(core, this, pinHelper) else loadAllNsc()
      } else if (!isBpAppShortcutsInitialized) {
        loadAllNsc()
      }
      initialized = true
    }
  }

  fun reinitializeShortcuts() {
    // Clearing the persisted flag first makes initializeShortcuts take the full load instead of
    // the change check.
    markNscInitialized(false)
    initialized = false
    initializeShortcuts()
  }

  fun reinitializeBpAppShortcuts() {
    // On Nougat MR1 and later this call does nothing.
    if (!AndroidVersions.isAtLeastNougatMr1) {
      markBpAppShortcutsInitialized(false)
      initialized = false
      initializeShortcuts()
    }
  }

  /**
   * Defaults to false, so a fresh install takes the full load on Nougat MR1 and later.
   */
  private val isNscInitialized get() = prefs.getBoolean("dralalio.launcher.key.N_SHORTCUTS_INITIALIZED", false)

  private fun markNscInitialized(value: Boolean) {
    prefs.edit {
      putBoolean("dralalio.launcher.key.N_SHORTCUTS_INITIALIZED", value)
    }
  }

  private fun markBpAppShortcutsInitialized(value: Boolean) {
    prefs.edit {
      putBoolean("dralalio.launcher.key.BP_APP_SHORTCUTS_INITIALIZED", value)
    }
  }

  private val isBpAppShortcutsInitialized get() = prefs.getBoolean("dralalio.launcher.key.BP_APP_SHORTCUTS_INITIALIZED", true)

  /**
   * Only success is recorded; after a failed load the flag keeps its old value, so a reinitialize
   * call or a later instance tries again.
   */
  private fun setInitialized(success: Boolean) {
    if (success) {
      if (AndroidVersions.isAtLeastNougatMr1) {
        markNscInitialized(true)
      } else {
        markBpAppShortcutsInitialized(true)
      }
    }
  }

  /**
   * Two stages run on the IO dispatcher: type 0 rows move to history, then the current shortcuts
   * are inserted. An exception from the move or from insertAll yields false, which leaves the
   * persisted flag untouched.
   */
  private fun loadAllNsc() {
    core.launch {
      val success = withContext(Dispatchers.IO) {
        val entityFactory = ShortcutEntityFactory(core)
        val shortcutDao = core.database.shortcutDao

        // Move shortcuts of type 0 to the history table
        try {
          val shortcutIds = shortcutDao.getIdsByType(0)

          if (shortcutIds.isNotEmpty()) {
            // Each id becomes an ItemRequest of type 2; the delete follows only a successful
            // insert, so a failure leaves the rows in the shortcut table.
            core.database.historyDao.insertItems(shortcutIds.map {
              ItemRequest(it, 2)
            })

            shortcutDao.deleteIds(shortcutIds)
          }
        } catch (e: Exception) {
          logError(e)
          return@withContext false
        }

        // Dump shortcuts to database
        val shortcuts = if (AndroidVersions.isAtLeastNougatMr1) {
          core.cacheStore.getUsers().flatMap {
            pinHelper.getShortcutsForUser(it)
          }
        } else {
          LegacyShortcuts.loadAll(core)
        }
        val shortcutEntities = shortcuts.map {
          // Passes false here, whereas updateShortcutAsync passes whether the old row's weight is
          // 1.
          entityFactory.toEntity(it, false)
        }

        try {
          shortcutDao.insertAll(shortcutEntities)
        } catch (e: Exception) {
          return@withContext false
        }

        true
      }

      // Runs after the IO block returns, back in the launch context.
      setInitialized(success)
    }
  }

  /**
   * The caller gets no result; the update runs later in core's scope.
   */
  private fun updateShortcut(shortcutInfo: StoredShortcutItem, track: Boolean) {
    core.launch {
      updateShortcutAsync(shortcutInfo, track)
    }
  }

  private fun refreshShortcut(shortcutInfo: StoredShortcutItem) {
    updateShortcut(shortcutInfo, true)
  }

  /**
   * Rewrites the row like refreshShortcut but passes track as false.
   */
  fun updateShortcutSilently(shortcutInfo: StoredShortcutItem) {
    updateShortcut(shortcutInfo, false)
  }

  /**
   * Reads the shortcut again from LauncherApps (app shortcuts) and writes the row; with [track]
   * the change also reaches the item's observers.
   */
  private suspend fun updateShortcutAsync(shortcutInfo: StoredShortcutItem, track: Boolean) {
    val entity = withContext(Dispatchers.IO) {
      val old = shortcutInfo.entity
      // Only type 0 rows are re-read from the system; for other types, or when the lookup returns
      // null, the old entity is written back as it is.
      val record = if (old.type == 0) pinHelper.getShortcutById(old.packageName, shortcutInfo.controllerKey.user, old.shortcutId) else null
      // The fresh entity takes the old row id so update hits the same row.
      val entity = record?.let { ShortcutEntityFactory(core).toEntity(it, old.weight == 1).also { e -> e.id = old.id } } ?: old
      core.database.shortcutDao.update(entity)
      entity
    }
    val tracker = ItemChangeTracker(core)
    tracker.addObserver(ItemChangeTracker.ShortcutBinding(shortcutInfo, entity), track)
    tracker.notifyChanged()
  }

  /** A Sesame shortcut with no launcher shortcut is kept as a shortcut intent of its action. */
  private fun pinSesameShortcutAsync(shortcut: SesameShortcut, componentUser: ComponentUserKey?, action: ShortcutAction) {
    @Suppress("DEPRECATION")
    val data = Intent()
        .putExtra(Intent.EXTRA_SHORTCUT_INTENT, Intent(action.intent).apply {
          // An action intent with neither component nor package is bound to a package, preferring
          // the component's package over the shortcut's own, which keeps it from resolving to
          // other apps.
          if (component == null && `package` == null) `package` = componentUser?.packageName ?: shortcut.packageName
        })
        .putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcut.plainLabel)
    // The wrapper takes the same storage path as a legacy result handled in onActivityResult.
    createAndPinLegacyShortcut(data)
  }

  override fun onShortcutsUpdated(changes: ChangeList<NamedTimestamp>) {
    // Each change batch from the pin helper is handed to a new ShortcutLoader.
    ShortcutLoader(core, pinHelper, changes, false)
  }

  /**
   * For an app, only pinned rows are read when Sesame is not ready, expansion is off or the app
   * belongs to another user. Otherwise all of the activity's rows are read and Sesame's recent
   * shortcuts for the component are appended. With expansion on, the item's feed, if any, goes
   * first. A stored shortcut yields just its feed items, a Sesame shortcut its filtered actions,
   * and anything else an empty list.
   */
  fun itemsFor(item: ItemInfo): List<ItemInfo> {
    val expandEnabled = prefs.getBoolean("dralalio.launcher.key.EXPAND_SHORTCUTS", true)
    val shortcuts = when {
      item is AppInfoItem -> {
        val componentUser = item.component
        val userSerial = core.cacheStore.getSerialNumber(componentUser.user)
        val db = core.database

        val pinned = if (!sesameBridge.isIntegrationReady ||
            !expandEnabled ||
            !core.cacheStore.isCurrentUser(componentUser.user)) {
          try {
            db.shortcutDao.getPinnedByActivity(
                componentUser.packageName, componentUser.className, userSerial
            ).map { StoredShortcutItem(core, it) }
          } catch (e: Exception) {
            logError(e)
            listOf()
          }
        } else {
          val inflatedShortcuts = try {
            db.shortcutDao.getByActivity(
                componentUser.packageName, componentUser.className, userSerial).map { StoredShortcutItem(core, it) }
          } catch (e: Exception) {
            logError(e)
            listOf()
          }

          inflatedShortcuts + sesameBridge.getRecentComponentShortcuts(componentUser.componentName)
        }

        if (!expandEnabled) return pinned

        val feed = core.feedManager.createFeedForItem(item) ?: return pinned

        feed.items + pinned
      }

      item is StoredShortcutItem -> {
        if (!expandEnabled) return listOf()
        val feed = core.feedManager.createFeedForItem(item)
        feed?.items ?: listOf()
      }

      item is ShortcutItem -> item.getFilteredActions().map {
        ShortcutActionItem(core, item.shortcut, it)
      }

      else -> listOf()
    }
    return shortcuts
  }

  /**
   * Config activities always come first. With Sesame ready, recent launcher shortcuts and all rows
   * for the current user's serial follow; otherwise only pinned rows follow, and only with host
   * permission.
   */
  fun getItemsForIcon(iconCache: IconCache): List<ItemInfo> {
    val configActivities = pinHelper.getShortcutConfigActivities(null, iconCache)
    return if (sesameBridge.isIntegrationReady) {
      val recentLaunchShortcuts = sesameBridge.getRecentAppLauncherShortcuts()
      val inflatedShortcuts = try {
        core.database.shortcutDao.getAllForUser(core.cacheStore.getMySerialNumber()).map { StoredShortcutItem(core, it) }
      } catch (e: Exception) {
        logError(e)
        listOf<StoredShortcutItem>()
      }

      configActivities + recentLaunchShortcuts + inflatedShortcuts
    } else {
      val inflatedShortcuts = if (pinHelper.hasShortcutHostPermission()) {
        try {
          core.database.shortcutDao.getAllPinned().map { StoredShortcutItem(core, it) }
        } catch (e: Exception) {
          logError(e)
          listOf<StoredShortcutItem>()
        }
      } else {
        listOf<StoredShortcutItem>()
      }

      configActivities + inflatedShortcuts
    }
  }

  fun getCore() = core

  fun getShortcutIntent(componentKey: ControllerKey) = sesameBridge.createAppConfigIntent(componentKey)

  /**
   * Sesame shortcuts are pinned with their first action, so an empty action list makes first()
   * throw. App shortcuts open a pin request in each live launcher activity, and stored shortcuts
   * are refreshed with tracking. Any other item type throws SwitchCaseException.
   */
  fun onItemOpened(item: ItemInfo) {
    if (item is ShortcutItem) {
      pinSesameShortcut(item.shortcut, item.shortcut.actions.first())
    } else if (item is ShortcutActionItem) {
      pinSesameShortcut(item.shortcut, item.action)
    } else if (item is AppShortcut) {
      // Activities are held weakly; ones already collected are skipped.
      core.permissionChecks.forEachActivity { ref: WeakReference<BaseLauncherActivity> ->
        ref.get()?.let { activity -> requestPinShortcut(activity, item) }
      }
    } else if (item is StoredShortcutItem) {
      refreshShortcut(item)
    } else {
      throw SwitchCaseException(item.toString())
    }
  }

  /**
   * When Sesame cannot create a launcher shortcut, the action is stored as a legacy shortcut
   * intent instead. A result that is already pinned is reported and dropped. Otherwise the stored
   * row is looked up by id, package and user and refreshed; if no row exists, nothing more
   * happens.
   */
  fun pinSesameShortcut(
    shortcut: SesameShortcut,
    action: ShortcutAction,
    componentUser: ComponentUserKey? = null
  ) {
    val pinned = sesameBridge.createLauncherShortcut(pinHelper, shortcut) ?: run {
      core.launch {
        pinSesameShortcutAsync(shortcut, componentUser, action)
      }
      return
    }
    if (pinned.isPinned) {
      logError(RuntimeException("Shortcut is already pinned"))
      return
    }
    core.launch {
      val shortcutInfo = withContext(Dispatchers.IO) {
        val entity = core.database.shortcutDao.getByKey(
            pinned.id, pinned.packageName, pinned.userId)
        entity?.let { StoredShortcutItem(core, it) }
      }
      shortcutInfo?.let {
        refreshShortcut(it)
      }
    }
  }

  fun handleSesameShortcut(shortcut: SesameShortcut) = sesameBridge.runShortcutAction(shortcut)

  fun handleSesameIntent(intent: Intent) {
    sesameBridge.handleIntent(intent)
  }

  fun startPinnedShortcut(
    packageName: String,
    id: String,
    sourceBounds: Rect?,
    startActivityOptions: Bundle?,
    user: UserHandle?
  ) = pinHelper.startShortcut(packageName, id, sourceBounds, startActivityOptions, user)

  /**
   * A plain launcher intent leaves the result empty. Otherwise the entity is inserted and its
   * database id is read back by shortcutId; any failure is logged and the result stays empty.
   */
  fun createAndPinLegacyShortcut(data: Intent) {
    core.launch {
      val shortcuts = withContext(Dispatchers.IO) {
        val shortcuts = ShortcutResult(core)
        // Filter plain launcher shortcut
        val intent = data.getParcelableExtra<Intent>(Intent.EXTRA_SHORTCUT_INTENT)
        if (LauncherUtil.isPlainLauncherIntent(intent)) return@withContext shortcuts

        val shortcutDao = core.database.shortcutDao
        val entityFactory = ShortcutEntityFactory(core)

        try {
          val shortcutEntity = entityFactory.createEntity(data)

          entityFactory.applyDefaults(shortcutEntity, true)

          // Add shortcut to database
          shortcutDao.insert(shortcutEntity)

          // Look up the id assigned by the database
          val id = shortcutDao.getShortcutId(shortcutEntity.shortcutId)
              ?: throw IllegalStateException("id is null")
          shortcutEntity.id = id
          shortcuts.add(StoredShortcutItem(core, shortcutEntity))
        } catch (e: Exception) {
          CrashReporter.logException(e)
        }
        shortcuts
      }
      // Runs whether or not a shortcut was added.
      shortcuts.notifyChanged()
    }
  }

  /**
   * Non-type-0 shortcuts, those with bit 0x20 set, and any shortcut below Nougat MR1 get the
   * generic toast. If the launcher is not the default, a not-default toast is shown. Otherwise the
   * system's disabled message is shown, or app-not-available when that message is null or empty.
   */
  fun showShortcutErrorMessage(shortcutInfo: StoredShortcutItem) {
    val context = core.context
    if (shortcutInfo.type != 0 ||
        (shortcutInfo.flags and 0x20) == 0x20 ||
        !AndroidVersions.isAtLeastNougatMr1) {
      CrashReporter.showToast(context, R.string.error_shortcut_not_available)
      return
    }
    if (!LauncherUtil.isDefaultLauncher(context)) {
      Toast.makeText(
          context, context.getString(R.string.error_shortcut_not_default), Toast.LENGTH_LONG).show()
      return
    }
    val componentUser = shortcutInfo.controllerKey
    val shortcutId = shortcutInfo.id

    core.launch {
      val message = withContext(Dispatchers.Default) {
        val record = pinHelper.getShortcutById(
            componentUser.packageName, componentUser.user, shortcutId)
        record?.disabledMessage
      }.takeIf { !it.isNullOrEmpty() }
          ?: context.getString(R.string.error_app_not_available)

      Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
  }

  /**
   * Both branches use request code 5402, which onActivityResult handles. A missing activity or a
   * failed sender shows the app-unavailable message, while a SecurityException is only logged.
   */
  fun requestPinShortcut(activity: Activity, info: AppShortcut) {
    // Shortcuts of other users go through the LauncherApps config intent
    if (AndroidVersions.isAtLeastOreo && info.itemDescriptor.user != core.cacheStore.getMyHandle() &&
        info is AppShortcut.LauncherActivityShortcut) {
      val intent = pinHelper.getShortcutConfigIntent(info.launcherActivityInfo)
      try {
        activity.startIntentSenderForResult(intent, 5402, null, 0, 0, 0)
      } catch (e: IntentSender.SendIntentException) {
        CrashReporter.showAppUnavailable(activity)
      }
    } else {
      val intent = Intent(Intent.ACTION_CREATE_SHORTCUT).setComponent(info.component.component)
      try {
        activity.startActivityForResult(intent, 5402)
      } catch (ignored: ActivityNotFoundException) {
        CrashReporter.showAppUnavailable(activity)
      } catch (e: SecurityException) {
        logError(e)
      }
    }
  }

  /**
   * Permission results are never consumed here.
   */
  override fun onRequestResult(
    activity: Activity,
    requestCode: Int,
    permission: String,
    granted: Boolean
  ): Boolean {
    return false
  }

  /**
   * On Oreo and later, a PinItemRequest in the result is accepted only when it is a valid shortcut
   * request, and any request found ends the legacy path. Without one, or below Oreo, the data is
   * stored as a legacy shortcut. Canceled results and null data are still consumed.
   */
  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    when (requestCode) {
      // Request code of the shortcut creation requests started above
      5402 -> {
        if (resultCode == Activity.RESULT_OK && data != null) {
          if (AndroidVersions.isAtLeastOreo) {
            val request = LauncherUtil.getPinItemRequest(data)
            if (request != null) {
              if (request.requestType == LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT
                  && request.isValid) {
                // A false return from accept() shows a generic error toast.
                if (!request.accept()) {
                  CrashReporter.showToast(core.context, R.string.error_unknown)
                }
              } else {
                logError(IllegalArgumentException(
                    "Pin item request invalid. Type: " + request.requestType
                        + ", isValid: " + request.isValid))
              }
              return true
            }
          }
          createAndPinLegacyShortcut(data)
        }
        return true
      }
      else -> return false
    }
  }
}
