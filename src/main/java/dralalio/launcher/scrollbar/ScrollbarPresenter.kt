/*
 * Drives a fast-scroll bar over the workspace list. It publishes the entries to show and the bar's
 * visibility through LiveData, and turns picks and drags into scroll commands. A picked item and
 * section are held as pending, and SCROLL_TO_ITEM_INFO is posted to the home dispatcher, which the
 * presenter joins on creation and leaves in dispose. releasePendingItem later switches the screen
 * and scrolls to that item. While a drag runs, that post is held back and the FAB is hidden; on
 * release, the pending selection is posted again and visible tiles are redrawn.
 */
package dralalio.launcher.scrollbar

import androidx.lifecycle.MutableLiveData
import dralalio.launcher.core.LauncherComponent
import app.purchase.FabBinder
import app.purchase.HomeAction
import app.purchase.HomeActionDispatcher
import app.purchase.ItemInfo
import app.purchase.ItemOrigin
import app.purchase.Section
import app.purchase.StringUtils
import dralalio.launcher.savesystem.BooleanPreference
import app.purchase.WorkspacePresenter
import dralalio.launcher.scrollbar.ScrollbarSections as Sections

class ScrollbarPresenter(
  private val host: LauncherComponent,
  private val workspace: WorkspacePresenter,
  private val fabBinder: FabBinder
) : HomeActionDispatcher.Listener {
  private var listIndexer = workspace.adapter
  /**
   * This is read only at construction. Later changes arrive through setHideInHome, which also
   * recomputes visibility.
   */
  private var hideInHome = host.preferences.getBoolean("dralalio.launcher.key.HIDE_SCROLLBAR_IN_HOME", false)
  private var pendingItem: ItemInfo? = null
  private var pendingSection: Section? = null
  private var section: Section? = null
  private var items = listOf<Sections.Section>()
  /**
   * True once a loading section has published the stored items. While it holds, setItems
   * republishes each new list; a loaded section clears it.
   */
  private var listLoaded = false
  private var dragging = false
  val itemsLiveData = MutableLiveData<List<Sections.Section>>()
  val visibleLiveData = MutableLiveData<Boolean>()

  init {
    host.home.dispatcher.addListener(this)
    StringUtils.groupSimilarLetters = BooleanPreference(host.preferences).enabled
  }

  fun setPendingSelection(item: ItemInfo, section: Section) {
    pendingItem = item
    pendingSection = section
    // During a drag nothing is posted, but the pending values stay set, so restoreSelection
    // re-posts them when the drag ends.
    if (!dragging) {
      host.home.dispatcher.postAction(HomeAction.SCROLL_TO_ITEM_INFO)
    }
  }

  private fun restoreSelection() {
    if (pendingItem != null && pendingSection != null) {
      setPendingSelection(pendingItem!!, pendingSection!!)
    }
  }

  private fun dispatchCancel() {
    host.home.dispatcher.postAction(HomeAction.SCROLL_CANCEL)
  }

  fun dispatchScrollToTop() {
    host.home.dispatcher.postAction(HomeAction.SCROLL_TO_TOP)
  }

  private fun notifyItems(item: ScrollbarItem) {
    val tiles = section?.tiles ?: return
    tiles.forEach { it.notifyItemChanged(item) }
  }

  /** Drops a pending scroll selection and stops a running list scroll. */
  fun reset() {
    pendingItem = null
    pendingSection = null
    dispatchCancel()
  }

  fun isDragging(): Boolean {
    return dragging
  }

  /**
   * Visible unless hiding is on and the screen is home: hideInHome true on home gives false, and
   * off home gives true. A post happens only on a change or when no value exists yet.
   */
  fun setVisible(onHome: Boolean = workspace.getScreenId() == ItemOrigin.HOME.ordinal) {
    val vis = !hideInHome || !onHome
    if (visibleLiveData.value == null || visibleLiveData.value != vis) {
      visibleLiveData.postValue(vis)
    }
  }

  fun setHideInHome(hide: Boolean) {
    hideInHome = hide
    setVisible()
  }

  /** Pref HIDE_SCROLLBAR_IN_HOME changed on the Look screen. */
  fun onHideScrollbarInHomeChanged(hide: Boolean) = setHideInHome(hide)

  override fun onRefresh() {
    dispatchCancel()
  }

  override fun onTick(elapsedTimeMinutes: Long) {}

  fun dispose() {
    host.home.dispatcher.postAction(HomeAction.SCROLL_RECYCLER_VIEW_CANCEL)
    host.home.dispatcher.removeListener(this)
  }

  /**
   * The scroll happens only when both pending values are set and the item's index is 0 or more.
   * pendingItem is cleared even when pendingSection was null.
   */
  fun releasePendingItem(parent: FastScroller) {
    if (pendingItem != null && pendingSection != null) {
      workspace.updateScreen(pendingSection!!)
      val index = listIndexer.indexOfApp(pendingItem!!)
      if (index >= 0) {
        parent.scrollToPosition(index)
      }
      pendingSection = null
    }
    pendingItem = null
  }

  fun onItemSelected(parent: FastScroller, sectionItem: Sections.Section) {
    // A header entry shows home, or scrolls to the top when showHome returns false.
    if (sectionItem.isHeader()) {
      if (!workspace.showHome()) {
        dispatchScrollToTop()
      }
    } else {
      // prepareScroll runs only while the stored items list is the one shown.
      if (listLoaded) {
        workspace.prepareScroll()
      }
      parent.scrollToSection(sectionItem)
      notifyItems(sectionItem.item)
      workspace.notifyScreenItemsChanged()
    }
  }

  fun setItems(items: List<Sections.Section>) {
    this.items = items
    if (listLoaded) {
      itemsLiveData.postValue(items)
    }
  }

  fun onSectionChanged(section: Section) {
    // A loading section keeps the previous section and publishes the stored items only once until
    // a loaded section arrives. A loaded section replaces both the section and the published
    // entries.
    if (section.isLoading) {
      if (!listLoaded) {
        itemsLiveData.postValue(items)
        listLoaded = true
      }
      return
    }
    this.section = section
    listLoaded = false
    itemsLiveData.postValue(section.sectionItems)
  }

  fun onDraggingChanged(parent: FastScroller, dragging: Boolean, position: Int) {
    this.dragging = dragging
    if (!dragging) {
      // Redraws are sent only when the workspace screen is the tracked section, but the run scan
      // still happens either way.
      val onScreen = workspace.screen == section
      val tiles = section?.tiles ?: return
      restoreSelection()
      // each run of visible tiles between hidden ones is redrawn
      var start = 0
      var index = 0
      // The loop runs to tiles.size inclusive so the last visible run is flushed at the end;
      // visible, visible, hidden, visible redraws (0, 2) and (3, 1).
      while (index <= tiles.size) {
        if (index >= tiles.size || tiles[index].isVisible.not()) {
          if (onScreen) {
            val count = index - start
            if (count > 0) {
              workspace.notifyItemsChanged(start, count)
            }
          }
          start = index + 1
        }
        index++
      }
    } else {
      parent.requestRecyclerLayout()
    }
    // The FAB stays forced hidden for exactly as long as a drag is in progress.
    fabBinder.forceHidden = dragging
  }
}

/**
 * The dispatcher used throughout is reached through the component's permissionChecks property.
 */
private val LauncherComponent.home get() = permissionChecks

private val Section.tiles get() = getItems()
