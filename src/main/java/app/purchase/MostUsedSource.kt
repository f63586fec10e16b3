/*
 * Supplies most used items as suggestions: the usage list minus pinned items, rebuilt on usage
 * events 6 and 4, item updates and ranking changes. A holder is created only for an item that is
 * listed, not hidden, and either within the top slots left by pinned items or above the high usage
 * threshold. The threshold is recomputed whenever its preference key changes.
 */
package app.purchase

import android.content.SharedPreferences
import dralalio.launcher.core.AppComponent
import kotlin.math.roundToInt

class MostUsedSource(component: AppComponent, homeScreen: HomeScreen)
  : SuggestionSource(component, homeScreen), SharedPreferences.OnSharedPreferenceChangeListener {
  private val mostUsed = mutableListOf<ItemInfo>()

  private val blockList = component.getItemLists().getHiddenList()
  private val pinnedList = component.getItemLists().getPinnedList()

  private var highUsageThreshold = readThreshold()

  init {
    refresh()
    // The list is filled before the listener is registered.
    component.getPreferences().registerOnSharedPreferenceChangeListener(this)
  }

  /**
   * An index of -1 means the item is not listed. With 3 pinned items, indexes 0 to 4 pass; index 5
   * passes only when getSpanX exceeds the threshold.
   */
  private fun isEligible(item: ItemInfo, index: Int) =
    index >= 0 && !blockList.containsItem(item)
        // filtering out already pinned items from the top slots
        && (index < 8 - pinnedList.getItems().size
        // or used more often than the high usage threshold
        || item.getSpanX() > highUsageThreshold)

  private fun readThreshold(): Int {
    // without a stored count the threshold stays out of reach
    val limit = getComponent().getPreferences()
      .getInt("dralalio.launcher.key.HIGH_USAGE_COUNT_v2", Int.MAX_VALUE)
    // A stored count of 200 gives round(14.0) = 14.
    return (limit * 0.07f).roundToInt()
  }

  private fun refresh() {
    mostUsed.clear()
    mostUsed.addAll(getComponent().getItemLists().getUsageList().getItems())
    mostUsed.removeAll(pinnedList.getItems())
  }

  /**
   * Returns the same list that refresh clears and refills in place.
   */
  override fun items(): List<ItemInfo> = mostUsed

  fun onUsageEvent(event: Int) {
    when (event) {
      6, 4 -> refresh()
    }
  }

  override fun createItemHolder(item: ItemInfo): HomeInfoHsi? {
    val i = mostUsed.indexOf(item)
    return if (isEligible(item, i))
      HomeInfoHsi(
        getComponent(), HsiType.MOST_USED, i, item
      ) else null
  }

  fun getHighUsageThreshold(): Int {
    return highUsageThreshold
  }

  override fun onItemsUpdated(items: List<ItemInfo>) = refresh()

  override fun onRankingChanged(section: Int) = refresh()

  override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
    if (key == "dralalio.launcher.key.HIGH_USAGE_COUNT_v2") {
      highUsageThreshold = readThreshold()
    }
  }

  companion object
}
