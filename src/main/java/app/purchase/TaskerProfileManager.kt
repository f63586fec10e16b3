/*
 * Serves plugin automation apps that enable or disable contextual profiles, where each profile is
 * a stored row plus a list of apps kept under feed type 2 in FeedStore. handleTaskerEditIntent
 * runs when the launcher is opened as a setting editor. It checks the launching component, the
 * installed plugins and the pro state, then parses the plugin bundle. It then shows either a
 * picker of stored profiles or an editor for the requested profile. sendResult returns the chosen
 * profile to the plugin in a bundle with the same keys parse reads. setProfileEnabled applies a
 * fired setting by flipping bit 1 of the profile's flags. Three package listeners refresh the home
 * provider when plugin apps are installed or removed.
 */
package app.purchase

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.ui.HomeActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.ArrayList
import java.util.UUID

private typealias Profile = ContextualProfile
private typealias AppItem = ItemInfo

// The profile store (FeedStore) and the home list as this manager names them.
private fun FeedStore.getItems() = getAllProfiles()
private fun FeedStore.getComponents(profileId: Int, type: Int) = getFeedItemKeys(profileId, type)
private fun FeedStore.getItem(uuid: String) = getProfileByUuid(uuid)
private fun FeedStore.saveComponents(profileId: Int, type: Int, items: List<ItemInfo>) = replaceFeedEntries(profileId, type, items)
private fun FeedStore.removeComponents(profileId: Int, type: Int) = deleteFeedItem(profileId, type)
/**
 * The feedType is the row id that createProfile assigns, and together with type 2 it keys the
 * profile's app list.
 */
private val Profile.itemId get() = feedType
private val ItemInfo.label get() = getDisplayName()
private fun WorkspacePresenter.push(screen: Section) = updateScreen(screen)
// Home's provider of the enabled profiles' apps.
private val WorkspacePresenter.mostUsedProvider get() = homeScreen.getContextualProvider()

/**
 * Its init registers the three package listeners with core.packageWatcher, so the listeners stay
 * active for the life of this instance.
 */
class TaskerProfileManager(private val core: AppComponent) {

    private val workspace = core.settings
    private val database = core.database.feedStore

    // The checks run in order: component, action, plugin and pro state. Each failure shows a toast
    // and calls refreshProfiles, which posts an empty result so the plugin app gets a reply.
    fun handleTaskerEditIntent(activity: HomeActivity): Unit = with(activity) {
        val intent = activity.intent
        val cn = intent.component
        // The action is the class name of the activity component the intent was sent to, not the
        // intent's action string.
        val action = cn?.className

        if (action == null) {
            Toast.makeText(this, R.string.toast_invalid_tasker_intent, Toast.LENGTH_SHORT)
                .show()
            refreshProfiles()
            return
        }

        val wantsEnable = when (action) {
            "dralalio.launcher.contextual.tasker.EnableProfileEditActivity" -> true
            "dralalio.launcher.contextual.tasker.DisableProfileEditActivity" -> false
            else -> {
                Toast.makeText(
                    activity,
                    R.string.toast_invalid_tasker_intent,
                    Toast.LENGTH_SHORT
                ).show()
                refreshProfiles()
                return
            }
        }

        if (!isAnyPluginInstalled()) {
            val msg = R.string.toast_no_tasker
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            refreshProfiles()
            return
        }

        if (!core.billingManager.proState.isPro) {
            Toast.makeText(this, getString(R.string.purchase_pro_required), Toast.LENGTH_SHORT)
                .show()
            refreshProfiles()
            return
        }

        // The bundle must describe the same action as the activity component we were launched as.
        val req = TaskerEditRequest.parse(intent)
        // A null request is allowed and means a new setting with no saved bundle. A bundle asking
        // to enable while launched as the Disable component throws IllegalArgumentException before
        // any coroutine starts.
        require(req == null || req.enabled == wantsEnable) { "State mismatch" }

        // Without an enable request the user picks from the stored profiles; otherwise the
        // requested profile is opened, created first if it does not exist yet.
        activity.lifecycleScope.launch {
            // The picker is used for every disable request and for an enable request without a
            // bundle. Only an enable request with a bundle opens an editor directly.
            if (!wantsEnable || req == null) {
                val profileItems = withContext(Dispatchers.Default) {
                    try {
                        val items = ArrayList<ProfilePicker.Entry>()
                        val all = database.getItems()
                        for (profile in all) {
                            // Profiles with no stored app keys are left out of the picker.
                            val components = database.getComponents(profile.itemId, 2)
                            if (components.isEmpty()) continue

                            // Keys that launcherModel cannot resolve are dropped, and only the
                            // first three resolved items are used for the label.
                            val preview = components
                                .asSequence()
                                .mapNotNull(core.launcherModel::getItem)
                                .take(3)
                                .toList()

                            // The overflow counts all stored keys, resolved or not. For example, 5
                            // keys with 3 resolved give a label like "A, B, C + 2".
                            val label = format(preview, components.size - 3)
                            items.add(ProfilePicker.ProfileEntry(label, profile))
                        }

                        // The entry for a new profile is offered only when enabling. When
                        // disabling with no non-empty profiles, the list is empty and the toast
                        // branch runs.
                        if (wantsEnable) items.add(ProfilePicker.NewProfileEntry)
                        items
                    } catch (e: Exception) {
                        e.logError()
                        emptyList<ProfilePicker.Entry>()
                    }
                }
                if (profileItems.isNotEmpty()) {
                    workspace.push(ProfilesScreen(core))
                    ProfilePicker.Dialog(core, wantsEnable, profileItems)
                } else {
                    Toast.makeText(activity, R.string.toast_no_profiles, Toast.LENGTH_SHORT).show()
                    refreshProfiles()
                }
            } else {
                // An existing profile is opened as stored, and the request's components are
                // ignored. A profile is created and filled from the request only when its uuid is
                // unknown.
                val (profile, state) = withContext(Dispatchers.Default) {
                    val existing = findProfile(req.uuid)
                    val item = if (existing == null) {
                        // A uuid that is not a valid UUID string leads to a random one, so the
                        // stored uuid can differ from req.uuid.
                        val created = getOrCreateProfile(req.uuid)
                        val resolved = resolveComponents(req.components)
                        saveProfileComponents(created, resolved)
                        created
                    } else existing
                    // The components are read back from the store, so the editor shows exactly
                    // what was saved above.
                    item to ProfileEditScreen.State(req.enabled, loadComponents(item))
                }
                core.settings.push(ProfileEditScreen(core, profile, state))
            }
        }
    }

    /** The profile's apps, read from its feed. */
    fun loadComponents(item: Profile): List<AppItem> =
        database.getFeedItemKeys(item.feedType, 2).mapNotNull(core.launcherModel::getItem)

    /** The apps of the enabled profiles, for the home list (call off the main thread). */
    fun contextualItems(): List<AppItem> =
        database.getEnabledProfiles().flatMap { core.feedManager.createFeed(it.feedType).itemsSnapshot }.distinct()

    /** Hands [item] back to the automation app as the setting to fire, and leaves the launcher. */
    fun sendResult(item: Profile, enable: Boolean) {
        // The bundle keys match those TaskerEditRequest.parse reads, so the plugin can return this
        // bundle later in an edit intent. Only AppInfoItem entries with a component are written to
        // the list.
        core.launch {
            val components = withContext(Dispatchers.IO) { loadComponents(item) }
            val bundle = Bundle().apply {
                putString("uuid", item.uuid)
                putBoolean("enable", enable)
                putStringArrayList("components", components.mapNotNullTo(ArrayList()) {
                    (it as? AppInfoItem)?.component?.component?.flattenToString()
                })
            }
            val action = core.context.getString(if (enable) R.string.tasker_blurb_enable else R.string.tasker_blurb_disable)
            // The blurb joins the action text and the format summary through the
            // concatenation_colon string resource.
            val blurb = core.context.getString(R.string.concatenation_colon, action, format(components))
            workspace.callbacks.setValue(LocaleResultAction(blurb, bundle))
        }
    }

    /** Creates a profile and opens its editor. */
    fun editNewProfile(enable: Boolean) {
        core.launch {
            // The new profile gets a random uuid, starts with flags 0 and opens in the editor with
            // no apps.
            val profile = withContext(Dispatchers.IO) { createRandomProfile() }
            workspace.updateScreen(ProfileEditScreen(core, profile, ProfileEditScreen.State(enable, emptyList())), true)
        }
    }

    /** The automation app fired the setting: enables or disables the profile [uuid] on home. */
    suspend fun setProfileEnabled(uuid: String, enable: Boolean) {
        withContext(Dispatchers.IO) {
            // An unknown uuid leaves only the withContext block, so the provider refresh below
            // still runs.
            val item = findProfile(uuid) ?: return@withContext
            // Only bit 1 changes. For example, flags 6 becomes 7 when enabling, and flags 7
            // becomes 6 when disabling.
            val flags = if (enable) item.flags or 1 else item.flags and 1.inv()
            // The rewritten profile keeps its feedType, uuid and creationTime, and its last field
            // is set to the current time.
            database.insertProfile(Profile(item.feedType, item.uuid, flags, item.creationTime, System.currentTimeMillis()))
        }
        core.settings.mostUsedProvider.onRefresh()
    }

    private fun refreshProfiles() {
        workspace.callbacks.setValue(LocaleResultAction())
    }

    /**
     * Edit request read from the plugin bundle of a Tasker/Automate/MacroDroid intent.
     */
    class TaskerEditRequest(
        val uuid: String,
        val enabled: Boolean,
        val components: List<ComponentName>,
    ) {
        companion object {

            /**
             * Returns null when there are no extras, no bundle under the locale extra key, no uuid
             * or no enable key. A missing components list gives an empty list, and strings that
             * unflattenFromString rejects are dropped.
             */
            fun parse(intent: Intent): TaskerEditRequest? {
                val extras = intent.extras ?: return null
                val bundle = extras.getBundle("com.twofortyfouram.locale.intent.extra.BUNDLE")
                    ?: return null

                val uuid = bundle.getString("uuid") ?: return null
                if (!bundle.containsKey("enable")) return null
                val enabled = bundle.getBoolean("enable")
                val componentStrings: ArrayList<String>? = bundle.getStringArrayList("components")
                val componentNames = if (componentStrings != null) {
                    componentStrings.mapNotNull { ComponentName.unflattenFromString(it) }
                } else emptyList()
                return TaskerEditRequest(uuid, enabled, componentNames)
            }
        }
    }

    fun findProfile(id: String): Profile? {
        return database.getItem(id)
    }

    fun saveProfileComponents(item: Profile, components: List<AppItem>) {
        // Replaces the profile's type 2 entries with the given list.
        database.saveComponents(item.itemId, 2, components)
    }

    // Keeps the input order, skips names with no matching app and uses the first match. Each name
    // scans all items, so the cost grows with names times items.
    fun resolveComponents(
        componentNames: List<ComponentName>,
    ): List<AppItem> {
        val resolved = ArrayList<AppItem>()
        for (cn in componentNames) {
            val item = core.launcherModel.allItems().firstOrNull { (it as? AppInfoItem)?.component?.component == cn } ?: continue
            resolved.add(item)
        }
        return resolved
    }

    // The profile is removed from the home provider first, then its app entries, then its own row.
    fun removeProfile(item: Profile) {
        core.settings.mostUsedProvider.removeItem(item)
        database.removeComponents(item.itemId, 2)
        database.deleteProfile(item.uuid)
    }

    fun isAnyPluginInstalled(): Boolean =
        taskerPlugin.isInstalled() || automatePlugin.isInstalled() || macroDroidPlugin.isInstalled()

    fun getCore(): AppComponent {
        return core
    }

    // An install always refreshes the home provider. A removal acts only once none of the three
    // watched packages remains.
    private val taskerPlugin = object : PackageWatcher.PackageListener("net.dinglisch.android.taskerm") {
        override fun onInstalled() {
            super.onInstalled()
            core.settings.mostUsedProvider.onRefresh()
        }

        override fun onRemoved() {
            super.onRemoved()
            if (!isAnyPluginInstalled()) core.settings.mostUsedProvider.resolveComponents()
        }
    }

    private val automatePlugin = object : PackageWatcher.PackageListener("com.llamalab.automate") {
        override fun onInstalled() {
            super.onInstalled()
            core.settings.mostUsedProvider.onRefresh()
        }

        override fun onRemoved() {
            super.onRemoved()
            if (!isAnyPluginInstalled()) core.settings.mostUsedProvider.resolveComponents()
        }
    }

    private val macroDroidPlugin = object : PackageWatcher.PackageListener("com.arlosoft.macrodroid") {
        override fun onInstalled() {
            super.onInstalled()
            core.settings.mostUsedProvider.onRefresh()
        }

        override fun onRemoved() {
            super.onRemoved()
            if (!isAnyPluginInstalled()) core.settings.mostUsedProvider.resolveComponents()
        }
    }

    // UUID.fromString is used only as a check, and it throws IllegalArgumentException for input
    // like "abc", which leads to a random profile.
    fun getOrCreateProfile(id: String): Profile {
        return try {
            UUID.fromString(id)
            createProfile(id)
        } catch (e: IllegalArgumentException) {
            createRandomProfile()
        }
    }

    fun createRandomProfile(): Profile {
        val randomId = UUID.randomUUID().toString()
        return createProfile(randomId)
    }

    // New profiles start with flags 0, so they are disabled on home until enabled.
    private fun createProfile(id: String): Profile {
        // The profile is stored here: inserting it gives its row id, which becomes its item id.
        val item = Profile(0, id, 0, System.currentTimeMillis(), 0L)

        // insertProfile returns a Long row id, which is narrowed to Int to serve as the feedType.
        item.feedType = database.insertProfile(item).toInt()

        return item
    }

    // Property initializers run in declaration order before this block, so the listener objects
    // above already exist. Moving this block above them would register null listeners.
    init {
        core.packageWatcher.addListener(taskerPlugin)
        core.packageWatcher.addListener(automatePlugin)
        core.packageWatcher.addListener(macroDroidPlugin)
    }

    companion object {

        /**
         * joinToString separates names with ", " and at most three are shown. With the default
         * overflow, 5 items give "A, B, C + 2", 3 or fewer give no suffix, and an empty list gives
         * an empty string.
         */
        fun format(preview: List<ItemInfo>, overflow: Int = preview.size - 3): String {
            val shown = preview.asSequence()
                .take(3)
                .joinToString { it.label }
            return if (overflow > 0) "$shown + $overflow" else shown
        }
    }
}
