/*
 * Wraps the platform LauncherApps service for a launcher host. It queries shortcuts and launcher
 * activities per user profile, starts shortcuts, activities and app details, changes pinned
 * shortcuts, and receives package and shortcut change callbacks. Package callbacks become
 * NamedTimestamp entries (package name plus user serial) and go through dispatchEvent, which
 * creates one task per ShortcutEvent. Shortcut changes are collected in pendingChanges for one
 * second and then handed to listener in one batch. Many platform calls catch SecurityException or
 * IllegalStateException and return an empty list, null or false instead of throwing.
 */
package app.purchase

import android.annotation.TargetApi
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.content.pm.LauncherApps.ShortcutQuery
import android.content.pm.ShortcutInfo
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Process
import android.os.UserHandle
import android.widget.Toast

import dralalio.launcher.R
import dralalio.launcher.core.Disposable
import dralalio.launcher.core.ExtendedLauncherComponent
import dralalio.launcher.icon.IconCache
import dralalio.launcher.shortcut.AddShortcutsTask
import dralalio.launcher.shortcut.ShortcutRecord
import dralalio.launcher.shortcut.AppShortcut.ActivityShortcut
import dralalio.launcher.shortcut.AppShortcut.LauncherActivityShortcut
import dralalio.launcher.shortcut.DeleteShortcutsTask
import dralalio.launcher.shortcut.DisableShortcutsTask
import dralalio.launcher.shortcut.HideShortcutsTask
import dralalio.launcher.shortcut.ReloadShortcutsTask
import dralalio.launcher.shortcut.ShortcutInfoAdapter
import dralalio.launcher.util.AndroidVersions
import dralalio.launcher.util.ChangeList

import java.util.Collections

/**
 * Query shortcut APIs, get notified on changes
 */
class ShortcutAppsCallback(private val host: ExtendedLauncherComponent) : LauncherApps.Callback(), Disposable {

    /**
     * Chooses which task dispatchEvent creates: ADD gives AddShortcutsTask, and the three REMOVE
     * values give DisableShortcutsTask, HideShortcutsTask and DeleteShortcutsTask.
     */
    enum class ShortcutEvent {
        ADD, REMOVE_DISABLE, REMOVE_HIDE, REMOVE_DELETE
    }

    interface ShortcutListener {
        fun onShortcutsUpdated(changes: ChangeList<NamedTimestamp>)
    }

    /**
     * One-shot switch: the next onPackagesAvailable clears it and creates a single
     * ReloadShortcutsTask instead of dispatching ADD for the listed packages.
     */
    var ignoreAvailability = false

    /**
     * Receives each batch from onShortcutsChanged when the one-second delay ends; if it is null at
     * that moment, that batch is dropped.
     */
    var listener: ShortcutListener? = null

    /**
     * Default filter matching dynamic, pinned and manifest shortcuts; getCachedShortcuts adds the
     * key-fields-only flag, and getPinnedShortcuts uses only the pinned flag.
     */
    private val queryFlags = ShortcutQuery.FLAG_MATCH_DYNAMIC or ShortcutQuery.FLAG_MATCH_PINNED or ShortcutQuery.FLAG_MATCH_MANIFEST

    private val context = host.context

    private val launcherApps: LauncherApps =
            context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps

    /**
     * Batch being filled by onShortcutsChanged; it is non-null from the first change until the
     * delayed flush delivers it and resets it to null.
     */
    private var pendingChanges: ChangeList<NamedTimestamp>? = null

    /** A work profile paused or resumed: its apps are updated. */
    private val quietModeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            @Suppress("DEPRECATION")
            val user = intent.getParcelableExtra<UserHandle>(Intent.EXTRA_USER) ?: return
            QuietModeChangedTask(host, user)
        }
    }

    /**
     * Registers with the host, then as a LauncherApps callback, then for profile broadcasts;
     * dispose unregisters the callback and the receiver.
     */
    init {
        host.addListener(this)
        launcherApps.registerCallback(this)
        // Uses the same version check as dispose, so the receiver is only unregistered on versions
        // where it was registered.
        if (AndroidVersions.isAtLeastNougat) {
            context.registerReceiver(quietModeReceiver, IntentFilter().apply {
                addAction(Intent.ACTION_MANAGED_PROFILE_AVAILABLE)
                addAction(Intent.ACTION_MANAGED_PROFILE_UNAVAILABLE)
            })
        }
    }

    /**
     * Package, activity and id filters are applied only when packageName is non-null, so a null
     * package searches all packages and ignores name and ids. A failed query gives an empty list,
     * and each ShortcutInfo is wrapped in a ShortcutInfoAdapter bound to the host and this
     * callback.
     */
    private fun queryShortcuts(flags: Int,
                               packageName: String?,
                               user: UserHandle,
                               name: ComponentName? = null,
                               ids: List<String>? = null): List<ShortcutRecord> {

        val query = LauncherApps.ShortcutQuery()
        query.setQueryFlags(flags)
        // The platform query accepts activity and id filters only together with a package, which
        // is why all three are set inside this check.
        if (packageName != null) {
            query.setPackage(packageName)
            query.setActivity(name)
            query.setShortcutIds(ids)
        }

        // The platform throws SecurityException when the caller lacks shortcut host permission,
        // and IllegalStateException when the user is locked or not running; both become an empty
        // result.
        val shortcuts = try {
            launcherApps.getShortcuts(query, user)
        } catch (e: SecurityException) {
            null
        } catch (e: IllegalStateException) {
            null
        }

        return shortcuts?.map { ShortcutInfoAdapter(host, this, it) } ?: emptyList()
    }

    /**
     * Gets all shortcuts for all users
     */
    fun getAllShortcuts(): List<ShortcutRecord> {
        val users = host.cacheStore.getUsers()

        // One user takes the direct path. Zero users fall to the else branch and yield an empty
        // list, while several users are concatenated in getUsers order.
        return if (users.size == 1) {
            queryShortcuts(queryFlags, null, users.single())
        } else {
            val result = ArrayList<ShortcutRecord>()

            users.forEach { result.addAll(queryShortcuts(queryFlags, null, it)) }

            result
        }
    }

    /**
     * Gets shortcuts for all users matching the default flags, with key fields only
     */
    fun getCachedShortcuts(): List<ShortcutRecord> {
        val users = host.cacheStore.getUsers()

        // Key-fields-only results carry identifying fields but not full details such as titles or
        // icons.
        val flags = queryFlags or ShortcutQuery.FLAG_GET_KEY_FIELDS_ONLY

        return if (users.size == 1) {
            queryShortcuts(flags, null, users.single())
        } else {
            val result = ArrayList<ShortcutRecord>()

            users.forEach { result.addAll(queryShortcuts(flags, null, it)) }

            result
        }
    }

    /**
     * Gets pinned shortcuts for the specified package.
     */
    fun getPinnedShortcuts(packageName: String?, user: UserHandle): List<ShortcutRecord> {
        return queryShortcuts(ShortcutQuery.FLAG_MATCH_PINNED, packageName, user)
    }

    /**
     * Gets launcher activities for the specified package and user
     */
    fun getActivities(packageName: String?, user: UserHandle?): List<LauncherActivityInfo> {
        // A null user returns an empty list without calling the platform; a null package lists
        // activities of every package for that user.
        return if (user == null) emptyList() else launcherApps.getActivityList(packageName, user)
    }

    /**
     * Gets shortcuts for the specified user
     */
    fun getShortcutsForUser(user: UserHandle): List<ShortcutRecord> {
        return queryShortcuts(queryFlags, null, user)
    }

    /**
     * Gets the shortcut with the given id, or null if the user or package is missing or no such shortcut exists
     */
    fun getShortcutById(packageName: String?,
                        user: UserHandle?,
                        shortcutId: String): ShortcutRecord? {
        // Returns null when user or package is null, since a query without a package ignores the
        // id. Otherwise it returns the first match, or null if the query found nothing or failed.
        return if (packageName == null) null else user?.let { queryShortcuts(queryFlags, packageName,
                it, null, Collections.singletonList(shortcutId)).firstOrNull() }
    }

    /**
     * Each call creates exactly one task for the whole list; only the ADD task also receives this
     * callback.
     */
    fun dispatchEvent(shortcuts: List<NamedTimestamp>, event: ShortcutEvent) {
        when (event) {
            ShortcutEvent.ADD -> AddShortcutsTask(host, this, shortcuts)
            ShortcutEvent.REMOVE_DISABLE -> DisableShortcutsTask(host, shortcuts)
            ShortcutEvent.REMOVE_HIDE -> HideShortcutsTask(host, shortcuts)
            ShortcutEvent.REMOVE_DELETE -> DeleteShortcutsTask(host, shortcuts)
        }
    }

    private fun dispatchPackages(packages: Array<String>, user: UserHandle, event: ShortcutEvent) {

        // The serial is looked up once and shared by every package. For example, packages a and b
        // for a user with serial 10 become (a, 10) and (b, 10) in one ChangeList and then one
        // task.
        val serial = host.cacheStore.getSerialNumber(user)

        val timestamps = ChangeList<NamedTimestamp>(packages.size)
        for (packageName in packages) {
            timestamps.add(NamedTimestamp(packageName, serial))
        }

        dispatchEvent(timestamps, event)
    }

    private fun dispatchPackage(timestamp: NamedTimestamp, event: ShortcutEvent) {
        dispatchEvent(listOf(timestamp), event)
    }

    /**
     * Shortcut APIs start at API 25, so older versions report permission as granted; a failed
     * check is logged and reported as false.
     */
    fun hasShortcutHostPermission(): Boolean {
        return if (AndroidVersions.isAtLeastNougatMr1) {
            try {
                launcherApps.hasShortcutHostPermission()
            } catch (e: SecurityException) {
                CrashReporter.logError(e, "Failed to make shortcut manager call")
                false
            } catch (e: IllegalStateException) {
                CrashReporter.logError(e, "Failed to make shortcut manager call")
                false
            }
        } else true
    }

    /**
     * Lists the package's activities for that user and returns the first one whose component
     * equals the target, or null if none matches or the user is null.
     */
    fun resolveActivityInfo(targetApp: ComponentUserKey): LauncherActivityInfo? {
        val targetComponent = targetApp.componentName

        return getActivities(targetComponent.packageName, targetApp.user).firstOrNull { it.componentName == targetComponent }
    }

    /**
     * On Oreo and later this scans every user when the key is null, only the key's user otherwise,
     * and no user if that user is null. On older versions it queries the package manager for the
     * current user only.
     */
    fun getShortcutConfigActivities(packageUserKey: NotificationOwner?, iconCache: IconCache): List<ItemInfo> = if (AndroidVersions.isAtLeastOreo) {

        val currentUser = host.cacheStore.getCurrentUser()

        val intents = ArrayList<ItemInfo>()

        val packageName = packageUserKey?.packageName
        val users = if (packageUserKey == null) host.cacheStore.getUsers() else (packageUserKey.user?.let { listOf(it) } ?: emptyList())

        users.forEach {
            val sameUserHandle = currentUser == it

            // Activities from the current user are always kept; those from other profiles are kept
            // only if their app targets API 26 or higher. flatIndex restarts at 0 for each user.
            launcherApps.getShortcutConfigActivityList(packageName, it).forEachIndexed { flatIndex, activity ->
                if (sameUserHandle || activity.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.O) {
                    intents += LauncherActivityShortcut(host, activity, flatIndex, iconCache)
                }
            }
        }

        intents
    } else {

        // Versions older than oreo can use this approach to fetch shortcut intents for current user

        if (packageUserKey == null || packageUserKey.user == host.cacheStore.getCurrentUser()) {

            val packageManager = context.packageManager

            val shortcutIntent = Intent(Intent.ACTION_CREATE_SHORTCUT)

            val intents = ArrayList<ItemInfo>()

            // flatIndex is the position in the unfiltered query result. With a package filter,
            // matches at positions 2 and 5 keep indices 2 and 5, not 0 and 1.
            packageManager.queryIntentActivities(shortcutIntent, 0).forEachIndexed { flatIndex, info ->
                if (packageUserKey == null || packageUserKey.packageName == info.activityInfo.packageName) {
                    intents += ActivityShortcut(host, info.activityInfo, packageManager, flatIndex, iconCache)
                }
            }

            intents
        } else
            emptyList()

    }

    /**
     * Both install and change dispatch ADD for that package, keyed by the user's serial number.
     */
    override fun onPackageAdded(packageName: String, user: UserHandle) {
        val message = "onPackageAdded: $packageName user: $user isDefaultUser: ${user == Process.myUserHandle()}"
        dispatchPackage(NamedTimestamp(packageName, host.cacheStore.getSerialNumber(user)), ShortcutEvent.ADD)
    }

    override fun onPackageChanged(packageName: String, user: UserHandle) {
        val message = "onPackageChanged: $packageName"
        dispatchPackage(NamedTimestamp(packageName, host.cacheStore.getSerialNumber(user)), ShortcutEvent.ADD)
    }

    override fun onPackageRemoved(packageName: String, user: UserHandle) {
        val message = "onPackageRemoved: $packageName"
        // Removal maps to REMOVE_HIDE rather than REMOVE_DELETE.
        dispatchPackage(NamedTimestamp(packageName, host.cacheStore.getSerialNumber(user)), ShortcutEvent.REMOVE_HIDE)
    }

    override fun onPackagesAvailable(packageNames: Array<String>, user: UserHandle, replacing: Boolean) {
        val message = "onPackagesAvailable: " + packageNames.contentToString()
        // While the switch is set, the package names and user are not used and a full reload runs
        // instead.
        if (ignoreAvailability) {
            ignoreAvailability = false
            ReloadShortcutsTask(host, this)
        } else {
            dispatchPackages(packageNames, user, ShortcutEvent.ADD)
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    override fun onPackagesSuspended(packageNames: Array<String>, user: UserHandle) {
        super.onPackagesSuspended(packageNames, user)
        val message = "onPackagesSuspended: " + packageNames.contentToString()
        // Suspension dispatches ADD, the same event used when the packages are unsuspended.
        dispatchPackages(packageNames, user, ShortcutEvent.ADD)
    }

    override fun onPackagesUnavailable(packageNames: Array<String>, user: UserHandle, replacing: Boolean) {
        val message = "onPackagesUnavailable: " + packageNames.contentToString()
    }

    @TargetApi(Build.VERSION_CODES.N)
    override fun onPackagesUnsuspended(packageNames: Array<String>, user: UserHandle) {
        super.onPackagesUnsuspended(packageNames, user)
        val message = "onPackagesUnsuspended " + packageNames.contentToString()
        dispatchPackages(packageNames, user, ShortcutEvent.ADD)
    }

    override fun onShortcutsChanged(packageName: String, shortcuts: List<ShortcutInfo>, user: UserHandle) {
        super.onShortcutsChanged(packageName, shortcuts, user)

        // Before API 25 shortcut changes are not recorded at all.
        if (AndroidVersions.isAtLeastNougatMr1) {
            // Batch calls to changes together
            val changes = pendingChanges ?: ChangeList()
            pendingChanges = changes

            val timestamp = NamedTimestamp(packageName, host.cacheStore.getSerialNumber(user))

            // A flush is scheduled only when this add returned true and made the size one, meaning
            // it is the first entry of a new batch. Three changes within 300 ms post one flush,
            // and the listener gets one list holding them.
            val changesAdded = changes.add(timestamp)

            if (changesAdded && changes.size == 1) {
                // The no-argument Handler uses the calling thread's looper, so the flush runs on
                // the thread that received the callback.
                Handler().postDelayed({
                    pendingChanges?.let { listener?.onShortcutsUpdated(it) }
                    // Resetting after delivery makes the next change start a new batch and
                    // schedule a new flush.
                    pendingChanges = null
                }, 1000L)
            }
        }
    }

    /**
     * Any exception from loading the icon yields null, so callers must handle a missing drawable.
     */
    fun getShortcutIcon(shortcutInfo: ShortcutInfo, dpi: Int): Drawable? {
        return try {
            launcherApps.getShortcutIconDrawable(shortcutInfo, dpi)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * True only means the start request did not throw; each of the three caught exceptions shows
     * the shortcut error through CrashReporter and returns false.
     */
    fun startShortcut(packageName: String, shortcutId: String, sourceBounds: Rect?, startActivityOptions: Bundle?, user: UserHandle?): Boolean {
        return try {
            launcherApps.startShortcut(packageName, shortcutId, sourceBounds, startActivityOptions, user)
            true
        } catch (e: SecurityException) {
            CrashReporter.showShortcutError(context)
            false
        } catch (e: IllegalStateException) {
            CrashReporter.showShortcutError(context)
            false
        } catch (e: ActivityNotFoundException) {
            CrashReporter.showShortcutError(context)
            false
        }
    }

    fun getShortcutsForPackage(packageName: String?, user: UserHandle): List<ShortcutRecord> {
        return queryShortcuts(queryFlags, packageName, user)
    }

    /**
     * Only SecurityException is caught here, so other failures reach the caller.
     */
    fun getShortcutConfigIntent(launcherActivityInfo: LauncherActivityInfo): IntentSender? {
        return try {
            launcherApps.getShortcutConfigActivityIntent(launcherActivityInfo)
        } catch (e: SecurityException) {
            null
        }
    }

    /**
     * A missing activity shows the app-unavailable message, and any other exception shows a
     * generic error toast.
     */
    fun startAppDetails(targetApp: ComponentUserKey, sourceBounds: Rect?, opts: Bundle?) {
        try {
            launcherApps.startAppDetailsActivity(targetApp.componentName, targetApp.user, sourceBounds, opts)
        } catch (e: ActivityNotFoundException) {
            CrashReporter.showAppUnavailable(context)
        } catch (e: Exception) {
            Toast.makeText(context, R.string.error_unknown, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * With the default null package this lists launcher activities of every package for every
     * user, combined the same way as getAllShortcuts.
     */
    fun getActivitiesForPackage(packageName: String? = null): List<LauncherActivityInfo> {
        val users = host.cacheStore.getUsers()

        return if (users.size == 1) {
            getActivities(packageName, users.single())
        } else {
            val result = ArrayList<LauncherActivityInfo>()

            users.forEach { result.addAll(getActivities(packageName, it)) }

            result
        }
    }

    /**
     * Unregistering errors are logged, not rethrown, so dispose does not throw.
     */
    override fun dispose() {
        try {
            launcherApps.unregisterCallback(this)
            if (AndroidVersions.isAtLeastNougat) context.unregisterReceiver(quietModeReceiver)
        } catch (e: Exception) {
            CrashReporter.logException(e)
        }
    }

    /**
     * No exceptions are caught here; a missing component or user failure propagates to the caller.
     */
    fun startMainActivity(targetApp: ComponentUserKey, sourceBounds: Rect?, opts: Bundle?) {
        launcherApps.startMainActivity(targetApp.componentName, targetApp.user, sourceBounds, opts)
    }

    /**
     * The platform call sets the complete pinned set for the package, so the current pinned ids
     * are read first and one id is added or removed. With a and b pinned, pinning c sends a, b, c,
     * and unpinning a sends b.
     */
    fun updatePinnedShortcut(owner: NotificationOwner, shortcutId: String, pin: Boolean) {
        val packageName = owner.packageName
        // Without a user the method returns and changes nothing.
        val user = owner.user ?: return

        val shortcuts = getPinnedShortcuts(packageName, user)
        val shortcutIds = ArrayList<String>()

        shortcuts.forEach {
            shortcutIds.add(it.id)
        }

        if (pin) {
            shortcutIds.add(shortcutId)
        } else {
            // Only the first occurrence of the id is removed; unpinning an id that is not pinned
            // sends the list unchanged.
            shortcutIds.remove(shortcutId)
        }

        try {
            launcherApps.pinShortcuts(packageName, shortcutIds, user)
        } catch (e: SecurityException) {
            // ignored
        } catch (e: IllegalStateException) {
            // ignored
        }
    }
}
