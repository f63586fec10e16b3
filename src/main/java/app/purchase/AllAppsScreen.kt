package app.purchase

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.scrollbar.ScrollbarSections
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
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
     * Atomic because the background rebuild reads this entry while onItemsUpdated may replace it.
     */
    private var sectionsRef: AtomicReference<ExtraEntry> =
        AtomicReference(AppsExtraEntry(appComponent, appComponent.launcherComponent.stateStore))
    /**
     * The search header item exists only while the toolbar is off; toggleToolbar keeps the two in
     * step.
     */
    override var fab: HeaderItem? =
        if (toolbarEnabled) null else HeaderItem(context, R.drawable.ic_search_24dp)

    override fun isScrollbarEnabled(): Boolean {
        return true
    }

    override fun isNavigationSupported(): Boolean {
        return false
    }

    override fun hasToolbar(): Boolean {
        return true
    }

    override fun onViewBound(view: View) {
        super.onViewBound(view)
        launcher.settings.showSettings()
    }

    override fun onLongClick(view: View): Boolean {
        launcher.settings.showSettings()
        return true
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
        launcher.theme.applyTo(this)
    }

    override fun onItemsUpdated(scrollPreferences: ScrollPreferences) {
        val entry = AppsExtraEntry(launcher, scrollPreferences.stateStore)
        sectionsRef.set(entry)
        // Slot 0 holds the extra entry only once lists exist; an empty list is left alone and
        // picks the entry up on the next rebuild.
        if (!extraEntries.isEmpty()) {
            extraEntries[0] = entry
            if (scrollbarPresenter.isScrollable(this)) {
                scrollbarPresenter.notifyItemChanged(0)
            }
        }
    }

    override fun onPurchaseChanged(status: BillingManager.PurchaseUpdate) {
        refreshVisibleItems()
    }

    override suspend fun updateHsiListAndScrollbarAsync() {
        // Section building runs off the main thread; binding below happens back in the caller's
        // context.
        val sections = withContext(Dispatchers.Default) {
            val allItems = launcher.gestureHandler.sections.allItems()
            launcher.textProvider.refresh()
            val sections = ScrollbarSections(launcher, allItems.size)
            sections.addHeader(launcher.notifier.component)
            sections.addEntry(sectionsRef.get())
            for (item in allItems) {
                val row = TextRowItem(launcher, 0, item)
                if (item is AppInfoItem) {
                    sections.addItem(launcher.appRowProvider.contextOf(launcher, row))
                } else {
                    sections.addItem(row)
                }
            }
            // trailing placeholder rows
            if (launcher.billingManager.purchaseState.hideInHome) {
                sections.addItem(TextRowItem(launcher, 0, PlaceholderItem(launcher, 20)))
            }
            sections.addItem(TextRowItem(launcher, 0, PlaceholderItem(launcher, 21)))
            sections
        }
        bindItems(sections.items)
        bindSections(sections.sections)
        launcher.scrollController.setTasks(tasks)
    }

    companion object {
        private const val KEY_TOOLBAR = "KEY_TOOLBAR"
    }

    init {
        setUpLists()
        appComponent.billingManager.loadWith(this)
    }
}
