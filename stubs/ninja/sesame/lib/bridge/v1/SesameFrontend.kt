// Stand-in for the Sesame bridge library (ninja.sesame.lib.bridge.v1): the client side of the
// Sesame app, which is not here. It connects at once, keeps the integration state the launcher
// sets, and answers searches and recents from the shortcuts in [shortcuts] (what the Sesame app
// would hold; a test puts them there), matching the query against their labels.
package ninja.sesame.lib.bridge.v1

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.os.Build

/**
 * Imitates the Sesame client in memory: init reports a connection at once, setIntegrationState
 * stores the flag in a field and always reports success, and searches and recent lists are
 * filtered from the shared shortcuts list (which a test fills) by label, type, package or
 * component, in that list's order.
 */
object SesameFrontend {
    /** The Sesame app's shortcuts, most recent first. */
    @JvmField
    val shortcuts: MutableList<SesameShortcut> = ArrayList()

    private val authorizedPackages = HashSet<String>()
    private var integrationState = false
    private var listener: SesameInitOnComplete? = null

    @JvmStatic
    fun init(context: Context, onComplete: SesameInitOnComplete) {
        listener = onComplete
        onComplete.onConnect()
    }

    @JvmStatic
    fun disconnect(context: Context) {
        listener?.onDisconnect()
        listener = null
    }

    @JvmStatic
    fun search(query: String, offset: Int, limit: Int, includeApps: Boolean, onComplete: SuggestOnComplete?, perPackage: Int): SearchResults {
        val matches = shortcuts.filter { it.plainLabel.contains(query, ignoreCase = true) }
            .filter { includeApps || it.type != "app" }
            .groupBy { it.packageName }.values.flatMap { it.take(perPackage) }
            .drop(offset).take(limit)
        return SearchResults(query, matches).also { onComplete?.onComplete(it) }
    }

    @JvmStatic
    fun runAction(context: Context, action: ShortcutAction): Boolean = try {
        context.startActivity(Intent(action.intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: Exception) {
        false
    }

    @JvmStatic
    fun getRecentAppShortcuts(packageName: String?, includeActions: Boolean, limit: Int): List<SesameShortcut> =
        shortcuts.filter { it.type != "app" && (packageName == null || it.packageName == packageName) }.take(limit)

    @JvmStatic
    fun getRecentComponentShortcuts(component: ComponentName, includeActions: Boolean, limit: Int): List<SesameShortcut> =
        shortcuts.filter { it.componentName == component.flattenToString() && it.type != "app" }.take(limit)

    @JvmStatic
    fun getRecentApps(limit: Int): List<SesameShortcut> =
        shortcuts.filter { it.type == "app" }.take(limit)

    @JvmStatic
    fun getShortcutInfo(context: Context, shortcut: SesameShortcut): ShortcutInfo? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1 || shortcut.id == null) return null
        val action = shortcut.actions.firstOrNull() ?: return null
        return ShortcutInfo.Builder(context, shortcut.id)
            .setShortLabel(shortcut.plainLabel)
            .setIntent(Intent(action.intent).setAction(action.intent.action ?: Intent.ACTION_VIEW))
            .build()
    }

    @JvmStatic
    fun addPackageAuth(context: Context, intent: Intent) {
        (intent.`package` ?: intent.component?.packageName)?.let { authorizedPackages.add(it) }
    }

    @JvmStatic
    fun createAppConfigIntent(packageName: String): Intent =
        Intent("ninja.sesame.app.action.APP_CONFIG").setPackage("ninja.sesame.app.edge")
            .putExtra("packageName", packageName)

    @JvmStatic
    fun getIntegrationState(context: Context): Boolean = integrationState

    @JvmStatic
    fun setIntegrationState(context: Context, enabled: Boolean, onComplete: IntegrationOnComplete) {
        integrationState = enabled
        onComplete.onComplete(true)
    }
}
