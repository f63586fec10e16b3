/*
 * Shows an icon pack's icons as picks for one item and lets the user set one of them as that
 * item's icon. On show, updateSectionsAsync fills the list once. It uses entries already stored by
 * the icon manager, or else collects the repository's icon flow, appending each batch to hsiList.
 * When categories arrive, they become the sections, with a leading "All" section, and are stored.
 * Loaded drawables are shaped and kept in an LRU cache keyed by resource id. Picking an icon saves
 * it in the background and returns to the item's list at once.
 */
package dralalio.launcher.icon

import android.graphics.drawable.Drawable
import android.util.LruCache
import android.view.View
import app.purchase.BaseScreen
import app.purchase.ExtraEntry
import app.purchase.HeaderItem
import app.purchase.HomeAction
import app.purchase.ItemInfo
import app.purchase.ItemOrigin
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

    private val iconLoader = appComponent.iconManager.createShaper()

    var sections: List<IconPackEntry> = emptyList()
        private set
    private val titleLabel: CharSequence = context.getString(R.string.concatenation_dot, context.getText(R.string.app_options_edit_icon), item.getLabel())

    /** The search over this pack's icons, opened from the screen's search button. */
    private val search by lazy { CustomIconSearch(launcher, this) }

    /**
     * Holds at most 100 shaped drawables. getCachedDrawable only reads this cache, so it returns
     * null for an id until loadDrawable has run for it.
     */
    private val drawableCache = LruCache<Int, Drawable>(100)

    private var isLoadingSuppressed = false

    init {
        // handleClick reacts to this header button by opening the search.
        fab = getTitleIcon()
    }

    override fun onShow() {
        super.onShow()
        launcher.permissionChecks.dispatcher.sendAction(HomeAction.SET_TITLE, getTitleLabel())
        // Runs in the launcher's scope. Later shows do no work once sections are set, because
        // updateSectionsAsync returns early.
        launcher.launch { updateSectionsAsync() }
    }

    override fun handleClick(view: View) {
        scheduleSectionsUpdate()
    }

    fun onIconsChanged(
        removed: List<ItemInfo>,
        modified: List<ItemInfo>,
        added: List<ItemInfo>
    ) {}

    // The search is only opened once sections are available.
    private fun scheduleSectionsUpdate() {
        // Without sections there is nothing to search, so the search is not opened.
        if (sections.isNotEmpty()) {
            workspace().updateScreen(search)
        }
    }

    suspend fun updateSectionsAsync() {
        if (sections.isNotEmpty()) {
            return
        }

        // A non-null stored result skips the flow, and only the first section's items are listed.
        // For entries stored by the flow path, that first section is "All", so every icon shows.
        val storedSections = launcher.iconManager.getIconPackEntries(iconRepository)
        if (storedSections != null) {
            sections = storedSections
            setHsiList(storedSections.firstOrNull()?.items?.mapTo(ArrayList<ExtraEntry>()) { data ->
                CustomIconItem(launcher, this, data)
            } ?: ArrayList(0))
            return
        }

        val allSections = mutableListOf<IconResource>()
        setHsiList(mutableListOf())
        iconRepository.loadIconList().collect { item ->
            when (item) {
                is IconPackData.IconListState.Icons -> {
                    allSections.addAll(item.items)
                    // hsiList is extended in place and passed back to setHsiList, so each batch
                    // adds to the visible list instead of replacing it.
                    hsiList().addAll(item.items.mapTo(ArrayList()) { data ->
                        CustomIconItem(launcher, this@SelectCustomIconScreen, data)
                    })
                    setHsiList(hsiList())
                }
                is IconPackData.IconListState.Categories -> {
                    // Every loaded icon is also listed in a leading "All" section.
                    val categories = item.categories
                    // The "All" section goes in at index 0, which makes it the section listed from
                    // a stored result.
                    categories.add(0, IconPackEntry("All", allSections))
                    sections = categories
                }
            }

        }
        // Sections are stored only if a Categories state arrived. A flow without one stores
        // nothing, so the next show loads again.
        if (sections.isNotEmpty()) {
            launcher.iconManager.setIconPackEntries(iconRepository, sections)
        }
    }

    override fun getCachedDrawable(id: Int): Drawable? {
        return drawableCache[id]
    }

    override suspend fun loadDrawable(resId: Int): Drawable? {
        // Decoding and shaping run on the IO dispatcher. A null from the repository skips shaping
        // and caching, and null is returned.
        val drawable = withContext(Dispatchers.IO) {
            val drawable = iconRepository.loadDrawableById(resId)
            drawable?.let { iconLoader.wrapIcon(it, 0, false) }
        }

        drawable?.let {
            drawableCache.put(resId, drawable)
        }

        return drawable
    }

    override fun setCustomIcon(icon: IconResource) {
        // This coroutine is only launched, so applySelectedIcon below runs before the icon is
        // stored. A null load stores nothing.
        launcher.launch {
            val bitmap = withContext(Dispatchers.IO) {
                iconRepository.loadDrawableById(icon.resId)
            }

            if (bitmap != null) {
                launcher.iconManager.put(launcher, item, AppIconItem(icon, bitmap))
            }
        }

        applySelectedIcon()
    }

    /** Back to the list the item is in, scrolled to the item. */
    fun applySelectedIcon(): Boolean {
        // When forceScreenChange fails, no pending selection is set and false is returned.
        return if (workspace().forceScreenChange()) {
            launcher.scrollController.setPendingSelection(item, workspace().currentSection())
            true
        } else {
            false
        }
    }

    fun getTitleIcon(): HeaderItem {
        return HeaderItem(context, R.drawable.ic_search_24dp)
    }

    fun isSuppressed(): Boolean = isLoadingSuppressed

    fun getTitleLabel(): CharSequence {
        return titleLabel
    }

    /**
     * Two screens are equal when the base state, repository and item all match. hashCode combines
     * the same three values.
     */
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
