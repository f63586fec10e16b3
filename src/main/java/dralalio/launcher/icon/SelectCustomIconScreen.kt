package dralalio.launcher.icon

import android.graphics.drawable.Drawable
import android.util.LruCache
import android.view.View
import app.purchase.BaseScreen
import app.purchase.HeaderItem
import app.purchase.ItemInfo
import app.purchase.ItemOrigin
import app.purchase.ListItem
import app.purchase.TitleLabel
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SelectCustomIconScreen(
    appComponent: AppComponent,
    val iconRepository: IconRepository,
    private val item: ItemInfo,
) : BaseScreen(appComponent, ItemOrigin.CUSTOM_ICON), ItemScroller {

    private val iconLoader = appComponent.saveStore.shortcutManager

    var sections: List<IconPackEntry> = emptyList()
        private set
    private val titleLabel = TitleLabel(context.getString(R.string.concatenation_dot, context.getText(R.string.app_options_edit_icon), item.label))

    /**
     * Holds at most 100 loaded drawables keyed by resource id; older entries are evicted first.
     */
    private val drawableCache = LruCache<Int, Drawable>(100)

    private var isLoadingSuppressed = false

    override fun onShown() {
        super.onShown()
        launcher.visibleLiveData.itemsLiveData.value = true
    }

    override fun onHidden() {
        super.onHidden()
        launcher.visibleLiveData.itemsLiveData.value = false
    }

    override fun onIconsChanged(
        removed: List<ItemInfo>,
        modified: List<ItemInfo>,
        added: List<ItemInfo>
    ) {}

    override fun onViewAttached(view: android.view.View) {
        super.onViewAttached(view)
        scheduleSectionsUpdate()
    }

    // The search is only scheduled once sections are available.
    private fun scheduleSectionsUpdate() {
        // Without sections there is nothing to search, so no idle task is added.
        if (sections.isNotEmpty()) {
            launcher.taskScheduler.addIdleHandler(CustomIconSearch(launcher, this), false)
        }
    }

    override suspend fun updateSectionsAsync() {
        // Sections are filled once per screen; later calls keep what is already loaded.
        if (sections.isNotEmpty()) {
            return
        }

        val storedSections = launcher.saveStore.loadIconPacks(iconRepository)
        if (storedSections != null) {
            sections = storedSections
            // A stored result shows only the first section's items; with no sections the list is
            // set empty.
            setItems(storedSections.firstOrNull()?.items?.mapTo(ArrayList<ListItem>()) { data ->
                CustomIconItem(launcher, this, data)
            } ?: ArrayList(0))
            return
        }

        // listLoaded stays true for the whole fresh load and is reset only after collection
        // finishes.
        launcher.theme.listLoaded = true
        val allSections = mutableListOf<IconResource>()
        setItems(mutableListOf())
        // Fresh load path: icons arrive in batches and are shown as they come, while the "All"
        // section collects them so it ends up holding every icon loaded.
        iconRepository.loadIconList().collect { item ->
            when (item) {
                is IconRepository.IconListState.Icons -> {
                    allSections.addAll(item.items)
                    items.addAll(item.items.mapTo(ArrayList()) { data ->
                        CustomIconItem(launcher, this@SelectCustomIconScreen, data)
                    })
                    refreshAdapter()
                }
                is IconRepository.IconListState.Categories -> {
                    // Every loaded icon is also listed in a leading "All" section.
                    val categories = item.categories
                    // Index 0 puts "All" ahead of the repository's own categories; it shares the
                    // allSections list, so it reflects every batch collected.
                    categories.add(0, IconPackEntry("All", allSections))
                    sections = categories
                }
            }

        }
        // Only a load that produced categories is saved; an empty result is not saved, so the next
        // call loads again instead of caching nothing.
        if (sections.isNotEmpty()) {
            launcher.saveStore.saveIconPacks(iconRepository, sections)
        }
        launcher.theme.listLoaded = false
    }

    override fun getCachedDrawable(id: Int): Drawable? {
        return drawableCache[id]
    }

    override suspend fun loadDrawable(resId: Int): Drawable? {
        // Both the repository read and the icon conversion run on the IO dispatcher, off the
        // caller's thread.
        val drawable = withContext(Dispatchers.IO) {
            val drawable = iconRepository.loadDrawableById(resId)
            iconLoader.loadIcon(drawable, launcher.cacheStore.icon, false)
        }

        // A null result is not cached, so a later call for the same id tries to load it again.
        drawable?.let {
            drawableCache.put(resId, drawable)
        }

        return drawable
    }

    override fun setCustomIcon(icon: IconResource) {
        // The icon is stored asynchronously, while applySelectedIcon below runs right away without
        // waiting for it.
        launcher.launch {
            val bitmap = withContext(Dispatchers.IO) {
                iconRepository.loadDrawableById(icon.resId)
            }

            if (bitmap != null) {
                launcher.iconManager.put(item, AppIconItem(icon, bitmap))
            }
        }

        applySelectedIcon()
    }

    override fun applySelectedIcon(): Boolean {
        return if (super.applySelectedIcon()) {
            val selection = pendingSelection()
            launcher.scrollController.setPendingSelection(item, selection.dispatcher)
            true
        } else {
            false
        }
    }

    override fun getTitleIcon(): HeaderItem {
        return HeaderItem(context, R.drawable.ic_search_24dp)
    }

    override fun isSuppressed(): Boolean = isLoadingSuppressed

    override fun getTitleLabel(): TitleLabel {
        return titleLabel
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SelectCustomIconScreen) return false
        if (!super.equals(other)) return false
        if (iconRepository != other.iconRepository) return false
        if (item != other.item) return false
        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + iconRepository.hashCode()
        result = 31 * result + item.hashCode()
        return result
    }
}
