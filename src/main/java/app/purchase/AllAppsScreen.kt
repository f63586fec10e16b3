package app.purchase

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.scrollbar.ScrollbarSections
import dralalio.launcher.settings.SettingsDialogSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Screen listing every item; registers itself with the billing manager during init so purchase
 * changes refresh visible rows.
 */
class AllAppsScreen(appComponent: AppComponent, homeScreen: HomeScreen) :
    BaseScreen(
        appComponent,
        ItemOrigin.ALL,
        arrayOf(9),
        homeScreen
    ), BillingManager.BillingReadyListener {
    private var toolbarEnabled: Boolean = appComponent.preferences.getBoolean(KEY_TOOLBAR, false)
    /**
     * The search header item exists only while the toolbar is off; toggleToolbar keeps the two in
     * step.
     */
    override var fab: HeaderItem? =
        if (toolbarEnabled) null else HeaderItem(context, R.drawable.ic_search_24dp)

    /** Opens the in-launcher settings sheet. */
    fun onLongClick(view: View): Boolean {
        launcher.dialogManager.replaceDialog(SettingsDialogSpec(launcher))
        return true
    }

    /** The FAB shows the search icon: its tap opens the search. */
    override fun onFabClick(from: View) {
        workspace().showSearch()
    }

    override fun onShowPopup(view: View) {
        onLongClick(view)
    }

    /** Shows the list: its rows are (re)built, then handed to the workspace and the scrollbar. */
    override fun onShow() {
        super.onShow()
        launcher.launch { updateHsiListAndScrollbarAsync() }
    }

    fun toggleToolbar() {
        toolbarEnabled = !toolbarEnabled
        // Rebuilt together with the flag so fab never disagrees with toolbarEnabled before the
        // theme is reapplied.
        fab = if (toolbarEnabled) null else HeaderItem(context, R.drawable.ic_search_24dp)
        val editor = launcher.preferences.edit()
        editor.putBoolean(KEY_TOOLBAR, toolbarEnabled)
        editor.apply()
        // Reapplied last, after the flag, fab and stored preference are all updated.
        if (isBound()) workspace().updateScreen(this, true)
    }

    override fun onPurchaseChanged(update: BillingManager.PurchaseUpdate) {
        if (isBound()) launcher.launch { updateHsiListAndScrollbarAsync() }
    }

    suspend fun updateHsiListAndScrollbarAsync() {
        // Section building runs off the main thread; binding below happens back in the caller's
        // context.
        val sections = withContext(Dispatchers.Default) {
            // Hidden apps are left out; the rest in the order the sort preference picks
            val hidden = launcher.feedManager.blacklistFeed
            val allItems = launcher.launcherModel.allItems()
                .filter { !hidden.containsItem(it) }
                .sortedWith(ActionItem.comparatorFor(launcher))
            val sections = ScrollbarSections(launcher, allItems.size)
            sections.addHeader(launcher.scrollbarConfig.settingsItem)
            for (item in allItems) {
                // Badged rows: an app with notifications shows its dot.
                sections.addItem(TextRowItem(launcher, 21, item))
            }
            sections
        }
        sectionItems = sections.getVisibleSections()
        setHsiList(sections.items)
        if (isBound()) launcher.scrollController.onSectionChanged(this)
        launcher.scrollController.setItems(sectionItems)
    }

    /** The rows and letters are built at once, so that home's scroller has them before all apps is first shown. */
    private fun setUpLists() = launcher.launch { updateHsiListAndScrollbarAsync() }

    companion object {
        private const val KEY_TOOLBAR = "KEY_TOOLBAR"
    }

    init {
        setUpLists()
        appComponent.billingManager.addListener(this)
    }
}
