package app.purchase

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherApps
import android.content.pm.ResolveInfo
import android.os.Build
import android.os.Process
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.ExtendedLauncherComponent
import dralalio.launcher.core.SettingsSnapshot
import dralalio.launcher.shortcut.StoredShortcutItem
import dralalio.launcher.widget.WidgetTile
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The item source: every launchable app of the package manager (as AppInfoItem), the launcher's
 * own actions (FabEntry) and the items added at run time (shortcuts, widgets). Tells its
 * listeners when apps are installed, changed or removed.
 */
class LauncherModel(private val launcher: ExtendedLauncherComponent, snapshot: SettingsSnapshot) {

    private val listeners = CopyOnWriteArrayList<SectionsChangeListener>()

    /** What the launcher shows right now. */
    class State {
        /** True while the home activity is started. */
        var isHomeVisible: Boolean = false
    }

    val state = State()
    private val addedItems = LinkedHashMap<ItemRequest, ItemInfo>()

    @Volatile
    private var apps: List<ItemInfo>? = null

    /** The launchable apps, sorted as ActionItem's comparator says; loaded on first use. */
    val items: List<ItemInfo>
        get() = apps ?: loadApps().also { apps = it }

    private val packageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = onPackagesChanged()
    }

    init {
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            addAction(Intent.ACTION_PACKAGE_CHANGED)
            addDataScheme("package")
        }
        // Sent by the system only: the receiver needs no export.
        if (Build.VERSION.SDK_INT >= 33) launcher.context.registerReceiver(packageReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else launcher.context.registerReceiver(packageReceiver, filter)
        // The stored widgets are items again, so that the rows that keep them find them.
        snapshot.widgets.forEach { addItem(WidgetTile(launcher, it)) }
        // So are the legacy shortcuts, which ShortcutResult made items when they were added.
        snapshot.shortcuts.filter { it.type == 1 }.forEach { addItem(StoredShortcutItem(launcher, it)) }
    }

    fun allItems(): List<ItemInfo> = items + addedItems.values

    /** The model's item sections (listeners register here). */
    fun sections(): LauncherModel = this

    /** The app item with the item id [id], if it is listed. */
    fun findById(id: Int): AppInfoItem? = items.filterIsInstance<AppInfoItem>().firstOrNull { it.itemModel.id == id }

    fun getItem(request: ItemRequest): ItemInfo? =
        if (request.type == FabEntry.TYPE) FabEntry(launcher, request.id)
        else addedItems[request] ?: items.firstOrNull { it.itemModel == request }

    fun createItem(request: ItemRequest): ItemInfo? = getItem(request)

    fun createItems(requests: List<ItemRequest>): List<ItemInfo> = requests.mapNotNull { getItem(it) }

    fun addItem(item: ItemInfo) {
        addedItems[item.itemModel] = item
    }

    fun removeItem(request: ItemRequest) {
        addedItems.remove(request)
    }

    fun removeItems(requests: List<ItemRequest>) = requests.forEach { removeItem(it) }

    /** The app list is read again on next use. */
    fun invalidateItems() {
        apps = null
    }

    fun reloadAppList() {
        apps = loadApps()
    }

    fun updateItems(): List<ItemInfo> = items

    fun addListener(listener: SectionsChangeListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeListener(listener: SectionsChangeListener) {
        listeners.remove(listener)
    }

    fun dispatchItemChanges(added: List<ItemInfo>, updated: List<ItemInfo>, removed: List<ItemInfo>) {
        listeners.forEach { it.onSectionsChanged(added, updated, removed) }
    }

    /** Apps were installed, updated or removed: reload and tell the listeners what changed. */
    fun onPackagesChanged() {
        val old = items
        reloadAppList()
        val new = items
        dispatchItemChanges(new - old.toSet(), new.filter { it in old }, old - new.toSet())
    }

    private fun loadApps(): List<ItemInfo> {
        val pm = launcher.context.packageManager
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return (pm.queryIntentActivities(intent, 0)
            .mapNotNull { it.activityInfo?.let { _ -> AppInfoItem(launcher, infoOf(it)) } } + otherProfileApps())
            .distinct()
            .sortedWith(ActionItem.comparatorFor(launcher))
    }

    /** Apps of the other profiles (a work profile): only LauncherApps lists them, and they start through it. */
    private fun otherProfileApps(): List<ItemInfo> = launcher.cacheStore.getUsers()
        .filter { it != Process.myUserHandle() }
        .flatMap { launcher.context.getSystemService(LauncherApps::class.java).getActivityList(null, it) }
        .map { activity ->
            val component = activity.componentName
            AppInfoItem(launcher, InfoSource(
                id = idOf(component.packageName, component.className, activity.user.hashCode()),
                label = launcher.cacheStore.getBadgedLabel(activity.label?.toString() ?: component.packageName, activity.user),
                user = activity.user, icon = null, spanX = 1, spanY = 1,
                flags = if (activity.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0) 8 else 0,
                packageName = component.packageName, className = component.className,
                lastUpdateTime = activity.firstInstallTime))
        }

    private fun infoOf(resolveInfo: ResolveInfo): InfoSource {
        val pm = launcher.context.packageManager
        val activity = resolveInfo.activityInfo
        val user = Process.myUserHandle()
        val appFlags = activity.applicationInfo?.flags ?: 0
        val packageInfo = try {
            pm.getPackageInfo(activity.packageName, 0)
        } catch (e: Exception) {
            null
        }
        return InfoSource(
            id = idOf(activity.packageName, activity.name, user.hashCode()),
            label = resolveInfo.loadLabel(pm)?.toString() ?: activity.packageName,
            user = user,
            icon = null,
            spanX = 1,
            spanY = 1,
            // Bit 8 marks a system app.
            flags = if (appFlags and ApplicationInfo.FLAG_SYSTEM != 0) 8 else 0,
            packageName = activity.packageName,
            className = activity.name,
            lastUpdateTime = packageInfo?.lastUpdateTime ?: 0L
        )
    }

    companion object {
        /** A stable id for an app (component and user), kept in 24 bits (see ItemRequest.getIndex). */
        fun idOf(packageName: String, className: String, user: Int): Int =
            "$packageName/$className#$user".hashCode() and 0xFFFFFF
    }
}

/** The item model of the component, as the screens reach it. */
fun AppComponent.launcher(): LauncherModel = launcherModel

fun AppComponent.model(): LauncherModel = launcherModel
