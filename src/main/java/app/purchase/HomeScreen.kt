/*
 * Keeps the home screen's entry list (hsiList) in step with ranking feeds, widget pinning, media
 * sessions, notification state, tip requests and preferences, and reports each insertion, change,
 * move or removal to the tile adapter or workspace while bound. The list stays sorted by
 * HsiComparator, by type and then position, so putHsi and replaceHsi find slots by binary search;
 * these two methods make most list edits. Construction builds the list, sets initialized, then
 * registers listeners, which onDestroy undoes. The clock, pinned widget and media entries depend
 * on one another: the swap flag sets the clock's width and padding, and a widget from the media
 * session's package keeps the media entry out.
 */
package app.purchase

import android.content.Context
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import dralalio.launcher.notification.Notifier
import dralalio.launcher.scrollbar.ScrollbarPresenter
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.notification.MediaSessionTracker
import dralalio.launcher.notification.NotificationRegistry
import dralalio.launcher.util.ChangeList
import dralalio.launcher.util.FeatureNotice
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.widget.PaddedWidgetItem
import dralalio.launcher.widget.WidgetTile
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Collections
import java.util.LinkedHashSet

/**
 * The values passed to Section are used as they stand. The five listener registrations and the
 * dialog provider set in init are each undone in onDestroy.
 */
class HomeScreen(appComponent: AppComponent, private val tileAdapter: TileAdapter) : Section(appComponent, ItemOrigin.HOME, arrayOf(4, 6, 9, 1, 7), null), FeedChangeListener, StateStore.Listener, SharedPreferences.OnSharedPreferenceChangeListener, HomeActionDispatcher.Listener, EventTickListener, MediaSessionTracker.SessionListener, NotificationRegistry.KeyListener {
    /**
     * The media entry now in the list, or null. Only replaceMediaHsi assigns it, and it releases
     * the previous entry before swapping.
     */
    private var mediaHsi: MediaHsi? = null
    /**
     * The last clock built by updateClockHsi. redrawClockHsi finds its row by equality with this
     * value.
     */
    private var clockHsi: ClockHsi? = null
    /**
     * Cached HIDE_DESKTOP_LABELS. It is applied to each holder as loadHsis or findHsiFor creates
     * it.
     */
    private var hideLabels = false
    /**
     * The pinned widget's entry, or null when none is pinned. Only updateWidgetHsi sets or clears
     * it.
     */
    private var widgetHsi: PaddedWidgetItem? = null
    private val contextualProvider: MostUsedProvider = MostUsedProvider(appComponent, this)
    private val mostUsedSource: MostUsedSource = MostUsedSource(appComponent, this)
    private val shortcutsProvider: ShortcutsProvider = ShortcutsProvider(appComponent, this)
    private val widgetsProvider: WidgetsProvider = WidgetsProvider(appComponent, this)
    /** The last media session reported by the notification listener. */
    private var mediaSelection: MediaSessionTracker.SessionSelection? = null

    /**
     * Stays true until the tip's button calls setShowMostUsedTutorial(false), which also persists
     * it.
     */
    private var showMostUsedTutorial: Boolean = preferences.getBoolean("dralalio.launcher.key.SHOW_MOST_USED_TUTORIAL", true)
    /**
     * Order matters. findHsiFor takes the first non-null holder in this order, so for one item
     * shortcuts win over widgets, contextual and most used.
     */
    private val providers: List<HsiProvider> = listOf(shortcutsProvider, widgetsProvider, contextualProvider, mostUsedSource)
    private var showClock = appComponent.preferences.getBoolean("dralalio.launcher.key.SHOW_CLOCK", true)
    private var showCalendar = appComponent.preferences.getBoolean("dralalio.launcher.key.SHOW_CALENDAR", true)
    /**
     * Re-read in rebuildClockWidget, and reset to false in preferences when the pinned widget goes
     * away.
     */
    private var swapClockWithWidget = appComponent.preferences.getBoolean("dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET", false)
    private val hsiComparator: HsiComparator = HsiComparator()
    /**
     * Must be set before fabIcon, because createFab reads fabTapAction.
     */
    private var fabTapAction: ItemInfo? = loadFabAction("dralalio.launcher.key.FAB_TAP_ACTION")
    /**
     * The swipe action is never null here: whenever loadFabAction gives null, the fixed ActionItem
     * is used, both here and on a FAB_SWIPE_ACTION change.
     */
    private var fabSwipeAction: ItemInfo? = loadFabAction("dralalio.launcher.key.FAB_SWIPE_ACTION") ?: ActionItem(appComponent, 2)
    /**
     * Null while GOOGLE_BUTTON is off, and rebuilt on each tap-action, button or icon-type change.
     */
    override var fabIcon: HeaderItem? = createFab()
    override val fabRequired: Boolean = true
    private var showMediaPlayer = preferences.getBoolean("dralalio.launcher.key.SHOW_MEDIA_PLAYER", true)
    /**
     * Declared before init, so it is false while loadHsis runs. onItemsChanged, notifyHsiChanged
     * and replaceHsi ignore calls until init sets it.
     */
    private var initialized = false

    init {
        // Runs before loadHsis so the first holders get the label flag. Apply is false because the
        // list only exists once loadHsis calls setHsiList.
        reloadHideLabels(false)
        loadHsis()
        initialized = true
        // Listeners are added only after initialized is true and the list exists, so callbacks
        // always find a built list.
        appComponent.ranking().pinnedItems().addListener(this)
        appComponent.permissionChecks.dispatcher.addListener(this)
        appComponent.notifier.addSessionListener(this)
        appComponent.notifier().addListener(this)
        preferences.registerOnSharedPreferenceChangeListener(this)
        appComponent.dialogs().setProvider(this)
        attach()
        if (fabTapAction == null) {
            appComponent.launch { }
        }
    }

    /**
     * Looks the entry up by binary search, so any entry with the same type and position matches. A
     * negative index means it is absent and nothing is notified. A partial update passes a payload
     * to the adapter, not a full rebind.
     */
    fun notifyMediaHsiChanged(ep: MediaHsi, partial: Boolean) {
        val i = indexOfHsi(ep, hsiList())
        if (i < 0) return
        if (partial) {
            tileAdapter.notifyPartChanged(i, 2)
        } else {
            tileAdapter.notifyChanged(i)
        }
    }

    override fun onItemsChanged(added: List<ItemInfo>, removed: List<ItemInfo>, updated: List<ItemInfo>) {
        if (!initialized) return
        // Any removal refreshes the whole workspace, not just the affected rows.
        if (isBound() && removed.isNotEmpty()) {
            workspace().refreshAll()
        }

        // Every provider sees the updates first. Then the updated items and the current most-used
        // items are each placed again through replaceHsi.
        if (updated.isNotEmpty()) {
            providers.forEach { it.onItemsUpdated(updated) }
            val collection = ChangeList<ItemInfo>()
                collection.addAll(updated)
                collection.addAll(appComponent().ranking().mostUsed().items())
            updateHsiCollection(collection)
        }
    }

    override fun onLeave() {
        super.onLeave()
        appComponent().scrollbar().setActive(false)
    }

    override fun onEnter() {
        super.onEnter()
        appComponent().scrollbar().setActive(true)
        appComponent().scrollbar().reset()
    }

    fun getWidgetsProvider(): WidgetsProvider {
        return widgetsProvider
    }

    /** The contextual profiles' apps (TaskerProfileManager reaches them as home.launcher). */
    fun getContextualProvider(): MostUsedProvider = contextualProvider

    override val showStackedWidgets get() = true

    /** Home has no letters of its own: its scroller shows the all-apps ones that ScrollbarPresenter keeps. */
    override val isLoading get() = true

    override fun onDismissDialog(request: CardRequest) {
        val type = request.type()
        // Only the first onboarding card on the request's channel is taken. With replace false,
        // updateHsi removes the entry that compares equal to it.
        val hsi = hsiList().firstOrNull { x -> x is OnboardingDialog && x.channel == type } ?: return
        updateHsi(hsi, false)
    }

    /** A tip was announced: its card goes into the list (or replaces the one shown). */
    override fun showDialog(request: CardRequest) {
        val host = OnboardingDialog.DialogListener(appComponent(), request)
        val hsi = request.provider().createCard(request.type(), host)
        // Replace true: a card with the same type and position as one already shown takes its
        // place instead of adding a second one.
        putHsi(hsi, true)
    }

    override fun isEnabled(channel: Channel): Boolean = isMostUsedTutorialDue(channel)

    override fun createStep(channel: Channel, listener: OnboardingDialog.DialogListener): OnboardingDialog = createCard(channel, listener)

    /** Whether the "recently used" explanation card belongs on home now. */
    fun isMostUsedTutorialDue(reason: Channel): Boolean {
        // Any other channel throws IllegalArgumentException, and so does the same check in
        // createCard.
        require(reason == ShowMostUsedTutorial.MOST_USED_EXPLANATION)
        // All three must hold: the flag is on, the most-used feed has items, and a MOST_USED entry
        // is in the list. Each entry is cast to HomeHsi.
        return showMostUsedTutorial &&
                appComponent().ranking().mostUsed().items().isNotEmpty() &&
                hsiList().any { (it as HomeHsi).type() == HsiType.MOST_USED }
    }

    override fun canBeRemoved() = false

    fun createCard(reason: Channel, host: OnboardingDialog.DialogListener): OnboardingDialog {
        require(reason == ShowMostUsedTutorial.MOST_USED_EXPLANATION)
        // Tapping the button turns the tip off for good, since setShowMostUsedTutorial persists
        // false.
        return OnboardingDialog(host, R.string.tutorial_recently_used, icon = R.drawable.ic_clock_24dp, onButtonClick = { _, _ -> setShowMostUsedTutorial(false) })
    }

    /** An app's notifications changed: its rows redraw their dot. */
    override fun onStateChanged(key: ControllerKey, active: Boolean) {
        if (!isBound()) return
        // Each matching row is notified, not only the first.
        hsiList().forEachIndexed { i, hsi ->
            if (hsi is HomeInfoHsi && hsi.item().itemDescriptor == key) tileAdapter.notifyChanged(i)
        }
    }

    private fun addAllHsis(collection: Collection<ItemInfo>) {
        collection.forEach { replaceHsi(it) }
    }

    private fun putHsi(entry: ExtraEntry?, replace: Boolean) {
        // Every entry in hsiList() must be a HomeHsi, because the comparator casts to HomeHsi. A
        // null entry also ends up here, since null is not a HomeHsi.
        if (entry !is HomeHsi) throw RuntimeException()
        // The list is edited whether or not the screen is bound, but the adapter is told only
        // while bound.
        val storeChanges = isBound()
        // For a missing entry, Collections.binarySearch returns -(insertion point) - 1, for
        // example -2 for slot 1. The negative result goes through complementIfNegative before the
        // insert.
        val i = indexOfHsi(entry, hsiList())
        if (i < 0) {
            val insertionPoint = LauncherUtil.complementIfNegative(i)
            hsiList().add(insertionPoint, entry)
            if (storeChanges) tileAdapter.notifyInserted(insertionPoint)
        } else {
            // With replace true, an existing entry that compares equal is replaced in place.
            // With replace false, it is removed, and the entry passed in only serves as the search key.
            if (replace) {
                hsiList()[i] = entry
                if (storeChanges) tileAdapter.notifyChanged(i)
            } else {
                hsiList().removeAt(i)
                if (storeChanges) tileAdapter.notifyRemoved(i)
            }
        }
    }

    private fun indexOfHsi(entry: ExtraEntry, list: List<ExtraEntry>): Int {
        // Correct only while the list stays sorted by hsiComparator. Equal type and position count
        // as a hit even for a different object.
        return Collections.binarySearch(list, entry, hsiComparator)
    }

    fun updateHsi(entry: ExtraEntry, replace: Boolean) {
        putHsi(entry, replace)
        // After each change the tip is asked for again while its flag is on.
        showMostUsedTutorialIfNeeded()
    }

    fun updateHsiCollection(collection: Collection<ItemInfo>) {
        addAllHsis(collection)
        showMostUsedTutorialIfNeeded()
    }

    /** Only the feeds the home shows: favourites, most used and the home widget. */
    override fun accepts(feedId: Int): Boolean = feedId == 4 || feedId == 5 || feedId == 6

    override fun onItemsReplaced(feedId: Int, oldItems: List<ItemInfo>, newItems: List<ItemInfo>, added: List<ItemInfo>, removed: List<ItemInfo>) =
        onRankingUpdated(feedId, oldItems + newItems, added, newItems, removed)

    override fun onRankingUpdated(i: Int, newApps: List<ItemInfo>, addedApps: List<ItemInfo>, changedApps: Collection<ItemInfo>, removedApps: Collection<ItemInfo>) {
        super.onRankingUpdated(i, newApps, addedApps, changedApps, removedApps)
        // LinkedHashSet drops duplicates in first-seen order, so each item goes through replaceHsi
        // once.
        val dirty = LinkedHashSet<ItemInfo>()
        dirty.addAll(newApps)
        dirty.addAll(addedApps)
        notifyHsiChanged(i, dirty)
    }

    override fun onItemAdded(i: Int, item: ItemInfo) {
        super.onItemAdded(i, item)
        val dirty = LinkedHashSet<ItemInfo>()
        // Section i is indexed by the feed id. The whole section plus the added item is placed
        // again.
        dirty.addAll(appComponent().ranking().sections()[i].items())
        dirty.add(item)
        notifyHsiChanged(i, dirty)
    }

    override fun onItemRemoved(i: Int, item: ItemInfo) {
        super.onItemRemoved(i, item)
        val dirty = LinkedHashSet<ItemInfo>()
        dirty.addAll(appComponent().ranking().sections()[i].items())
        // The removed item is included so its row is looked up again. If no provider makes a
        // holder for it, replaceHsi drops the row.
        dirty.add(item)
        notifyHsiChanged(i, dirty)
    }

    override fun onDestroy() {
        super.onDestroy()
        appComponent().ranking().pinnedItems().removeListener(this)
        appComponent().permissionChecks.dispatcher.removeListener(this)
        appComponent().notifier.removeSessionListener(this)
        appComponent().notifier().removeListener(this)
        appComponent().dialogs().setProvider(null)
        preferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onBackPressed(): Boolean {
        // Back on home only resets the scrollbar and always reports the press as handled.
        appComponent().scrollbar().reset()
        return true
    }

    override fun onGridChanged(settings: GridSettings) {
        super.onGridChanged(settings)
        // Both depend on columnCount: the clock's width and, when swapped, the widget's padding.
        updateClockHsi()
        refreshWidgetHsi()
    }

    /** The clock ticked: the at-a-glance tile shows the new time. */
    override fun onTick(tick: Long) {
        redrawClockHsi()
    }

    private fun notifyHsiChanged(feedId: Int, dirty: MutableSet<ItemInfo>) {
        if (!initialized) return
        // The home widget (feed 5) is the clock's neighbour, not a row of items.
        if (feedId == 5) {
            refreshWidgetHsi()
            return
        }
        // Providers learn of the feed change before any item is placed again, so findHsiFor sees
        // their new state.
        shortcutsProvider.onRankingChanged(feedId)
        mostUsedSource.onRankingChanged(feedId)
        // Section 6 changes don't touch the most used items.
        if (feedId != 6) {
            dirty.addAll(appComponent().ranking().mostUsed().items())
        }
        updateHsiCollection(dirty)
    }

    /**
     * Matches by equality and refreshes only the first matching row. Does nothing when no widget
     * is pinned.
     */
    fun redrawWidgetHsi() {
        val hsi = widgetHsi ?: return
        for (i in hsiList().indices) {
            if (hsiList()[i] == hsi) {
                workspace().refreshItem(i)
                return
            }
        }
    }

    override fun onShowPopup(view: View) {
        // With FAB actions off, the popup, tap and swipe each open a feature notice instead of an
        // action.
        if (FeatureFlags.isFabActionsEnabled()) {
            DetailsViewModel.open(appComponent(), view, FabOptions(appComponent()))
        } else {
            FeatureNotice.startHomeActivityForMenu(context())
        }
    }

    override fun onFabSwipe(tile: View): Boolean {
        if (!FeatureFlags.isFabActionsEnabled()) {
            FeatureNotice.startHomeActivity(context())
        } else {
            fabSwipeAction?.onOpen(appComponent(), tile)
        }
        // The swipe is reported handled in both branches.
        return true
    }

    override fun onFabClick(from: View) {
        if (!FeatureFlags.isFabActionsEnabled()) {
            FeatureNotice.startHomeActivityFrom(context())
        } else {
            fabTapAction?.onOpen(appComponent(), from)
        }
    }

    fun getFabTapAction(): ItemInfo? = fabTapAction
    private fun setShowMostUsedTutorial(show: Boolean) {
        showMostUsedTutorial = show
        val prefs = preferences.edit()
        prefs.putBoolean("dralalio.launcher.key.SHOW_MOST_USED_TUTORIAL", show)
        // apply updates the in-memory preferences at once and writes to disk in the background.
        prefs.apply()
    }

    /**
     * Returns null when the button is off and a fixed icon when actions are disabled. Otherwise
     * icon type 1 follows the tap action, type 2 is fixed, and any other type throws
     * SwitchCaseException.
     */
    private fun createFab(): HeaderItem? {
        if (!preferences.getBoolean("dralalio.launcher.key.GOOGLE_BUTTON", false)) return null
        if (!FeatureFlags.isFabActionsEnabled()) {
            return HeaderItem(loadDrawable(context(), R.drawable.ic_google))
        }
        val ep = fabTapAction
        val iconType = preferences.getInt("dralalio.launcher.key.FAB_ICON_TYPE", 1)
        val icon = when (iconType) {
            1 -> when {
                // With no tap action, a help icon shows.
                ep == null -> R.drawable.ic_help_24dp
                ep is FabEntry -> ep.iconResource()
                else -> when (ep.packageName()) {
                    "com.google.android.googlequicksearchbox", "com.google.android.apps.searchlite" ->
                        R.drawable.ic_google
                    else -> when (ep) {
                        is AppInfoItem -> {
                            // Bits are tested in order 4, 0x10, 0x40, 0x100, 0x400, and the first
                            // match wins. For example, flags 0x14 have bit 4 set, so the message
                            // icon shows even though 0x10 is also set.
                            val flags = ep.infoFlags()
                            val flag = if ((flags and 4L) == 4L) {
                                R.drawable.ic_message_24dp
                            } else if ((flags and 0x10L) == 0x10L) {
                                R.drawable.ic_music_note_24dp
                            } else if ((flags and 0x40L) == 0x40L) {
                                R.drawable.ic_web_24dp
                            } else if ((flags and 0x100L) == 0x100L) {
                                R.drawable.ic_camera_24dp
                            } else if ((flags and 0x400L) == 0x400L) {
                                R.drawable.ic_call_24dp
                            } else {
                                R.drawable.ic_fab_fallback
                            }
                            flag
                        }
                        else -> R.drawable.ic_fab_fallback
                    }
                }
            }
            2 -> R.drawable.ic_niagara_outlined
            else -> throw SwitchCaseException(iconType)
        }
        return HeaderItem(loadDrawable(context(), icon))
    }

    /**
     * Decides in order. With the setting off, the entry is removed. With an entry but no session,
     * it is removed. If the session sequence equals the entry's position, only its notification is
     * updated. Otherwise a new entry is built.
     */
    private fun updateMediaHsi(selection: MediaSessionTracker.SessionSelection?) {
        val hsi = mediaHsi
        if (!showMediaPlayer) {
            replaceMediaHsi(null)
            return
        }
        if (hsi != null) {
            if (selection == null) {
                replaceMediaHsi(null)
                return
            }
            if (hsi.getPosition() == selection.sequence){
              hsi.updateNotification(selection.notification)
                return
            }
        }
        var newHsi: MediaHsi? = null
        if (selection != null) {
            val widget = widgetHsi
            // A pinned widget from the session controller's package leaves newHsi null, so the
            // media entry is removed instead.
            if (widget == null || widget.bindKey.itemDescriptor.packageName != selection.controller.packageName) {
                newHsi = MediaHsi(appComponent(), selection)
            }
        }
        replaceMediaHsi(newHsi)
    }

    private fun replaceMediaHsi(entry: MediaHsi?) {
        // Same instance, including both null, means nothing to do. The old entry is released
        // before the list changes.
        if (mediaHsi == entry) return
        if (null != mediaHsi) {
            mediaHsi!!.release()
        }
        if (null != entry) {
            putHsi(entry, true)
        } else {
            // Removes the old media entry by using it as the search key with replace false. If both are
            // null, the early return above has already ended the call.
            putHsi(mediaHsi, false)
        }
        mediaHsi = entry
    }

    /** The notification listener reports the active media session (null: none). */
    override fun onSessionChanged(selection: MediaSessionTracker.SessionSelection?) {
        // Cached so refreshMediaHsi can rebuild the entry after a preference or widget change
        // without a new session event.
        mediaSelection = selection
        updateMediaHsi(selection)
    }

    override fun onRefresh() {
        // The clock is redrawn only while home is the current section.
        if (workspace().currentSection() == this) {
            redrawClockHsi()
        }
    }

    fun reloadHideLabels(apply: Boolean) {
        // hideLabels is re-read on every call. The entries are updated only when apply
        // is true.
        hideLabels = preferences.getBoolean("dralalio.launcher.key.HIDE_DESKTOP_LABELS", false)
        if (apply) {
            val it = hsiList().iterator()
            while (it.hasNext()) {
                val entry = it.next()
                entry.setHideLabel(hideLabels)
            }
            if (isBound()) {
                workspace().refreshAll()
            }
        }
    }
    fun getFabSwipeAction(): ItemInfo? = fabSwipeAction

    fun getMostUsedSource(): MostUsedSource {
        return mostUsedSource
    }

    private fun refreshMediaHsi() {
        updateMediaHsi(mediaSelection)
    }

    private fun redrawClockHsi() {
        val size = hsiList().size
        for (p in 0 until size) {
            // Compared by equality with the current clockHsi. Only the first match is
            // refreshed.
            if (hsiList()[p] == clockHsi) {
                workspace().refreshItem(p)
                return
            }
        }
        // If the clock is missing from a non-empty list, an exception is logged but not thrown. An
        // empty list is silent.
        if (hsiList().isNotEmpty()){
            logException(RuntimeException("AtAGlanceHsi not found, hsiList: ${hsiList()}"))
        }
    }

    fun refreshWidgetHsi() {
        updateWidgetHsi(appComponent().ranking().pinnedItems().widget())
    }

    private fun updateWidgetHsi(widget: ItemInfo?) {
        // Unpinning removes the entry and resets the swap preference. Because this class listens
        // to preferences, the change comes back through onSharedPreferenceChanged as
        // rebuildClockWidget, which then finds widgetHsi null and returns.
        if (widget == null) {
            val hsi = widgetHsi ?: return
            putHsi(hsi, false)
            widgetHsi = null
            if (swapClockWithWidget) {
                val prefs = appComponent().preferences.edit()
                prefs.putBoolean("dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET", false)
                prefs.apply()
            }
            // The media entry may have been kept out because of this widget's package, so it is
            // built again from the cached session.
            if (mediaSessionPackage() == hsi.holder().packageName()) {
                refreshMediaHsi()
            }
        } else {
            val currentMedia = mediaHsi
            // The padding argument is columnCount when swapped, otherwise 0.
            val hsi = PaddedWidgetItem(appComponent(), widget as WidgetTile, if (swapClockWithWidget) appComponent().settings().columnCount() else 0)
            putHsi(hsi, true)
            widgetHsi = hsi
            // This follows the same rule as updateMediaHsi: a widget and a media entry from one
            // package never show together.
            if (currentMedia != null && hsi.holder().packageName() == currentMedia.packageName()) {
                replaceMediaHsi(null)
            }
        }
    }

    private fun mediaSessionPackage(): String? {
        return mediaSelection?.controller?.packageName
    }

    fun updateClockHsi() {
        // When swapped, the width is -2 and the clock's time is hidden even if showClock is on.
        val width = if (swapClockWithWidget) -2 else appComponent().settings().columnCount()
        val clock = ClockHsi(appComponent(), showClock && !swapClockWithWidget, showCalendar, swapClockWithWidget, width)
        // Uses replace true, so the new clock replaces one that compares equal, or is inserted if none
        // exists.
        putHsi(clock, true)
        clockHsi = clock
    }

    private fun loadHsis() {
        // The list starts empty. Holders are appended in provider order, and later edits use
        // binary search.
        setHsiList(ArrayList())
        for (provider in providers) {
            // size is taken once per provider, so an item is checked only against rows that
            // existed before this provider's loop began.
            val size = hsiList().size
            for (item in provider.items()) {
                var i = 0
                while (i < size) {
                    val ep = hsiList()[i]
                    if (ep is HomeInfoHsi && ep.item() == item) {
                        break
                    }
                    i++
                }
                if (i == size) {
                    val holder = provider.createItemHolder(item)
                    if (holder != null) {
                        if (hideLabels) {
                            holder.setHideLabel(true)
                        }
                        hsiList().add(holder)
                    }
                }
            }
        }
        showMostUsedTutorialIfNeeded()
        // Tip requests made before this screen was built are replayed as cards.
        for (request in appComponent().dialogs().pending()) {
            showDialog(request)
        }
        // The clock and widget come last, each through putHsi, so they land in their sorted slots.
        updateClockHsi()
        refreshWidgetHsi()
    }

    /**
     * Returns whether the list changed. It removes the row when no provider makes a holder,
     * inserts a new row, replaces in place, or moves the row.
     */
    private fun replaceHsi(item: ItemInfo): Boolean {
        if (!initialized) return false
        val storeChanges = isBound()
        var oldHsi: HomeInfoHsi? = null
        var i = -1
        // Look up the HSI currently in the list for this item.
        for (entry in hsiList()) {
            i++
            if ((entry is HomeInfoHsi) && entry.item() == item) {
                oldHsi = entry
                break
            }
        }
        val newHsi = findHsiFor(item)
        if (newHsi == null) {
            if (oldHsi != null) {
                hsiList().removeAt(i)
                if (storeChanges) tileAdapter.notifyRemoved(i)
                return true
            }
            return false
        }
        // Searched while the old row is still in the list. A new entry with the same type and
        // position finds index i and is replaced in place.
        val newIndex = indexOfHsi(newHsi, hsiList())
        var insertion = LauncherUtil.complementIfNegative(newIndex)
        if (oldHsi == null) {
            hsiList().add(insertion, newHsi)
            if (storeChanges) tileAdapter.notifyInserted(insertion)
        } else {
            if (i == insertion) {
                // Hasn't moved, just replace.
                hsiList()[i] = newHsi
                if (storeChanges) tileAdapter.notifyChanged(i)
            } else {
                // Example: the old row is at 1 and the search gives slot 4. The old row sorts
                // before the new one, so removing it shifts later slots down and the insert goes
                // to 3. When the new entry sorts first, earlier slots are unaffected.
                val comparison = hsiComparator.compare(oldHsi, newHsi)
                hsiList().removeAt(i)
                if (0 > comparison) {
                    insertion -= 1
                }
                hsiList().add(insertion, newHsi)
                // Reported as a single move rather than a removal plus an insertion.
                if (storeChanges) workspace().moveItem(i, insertion)
            }
        }
        return true
    }

    private fun findHsiFor(item: ItemInfo): ExtraEntry? {
        for (provider in providers) {
            val holder = provider.createItemHolder(item)
            // The first provider with a holder wins, and the cached label flag is applied to it.
            if (holder != null) return holder.also {
                if (hideLabels) it.setHideLabel(true)
            }
        }
        return null
    }

    private fun showMostUsedTutorialIfNeeded() {
        if (showMostUsedTutorial) {
            appComponent().dialogs().request(ShowMostUsedTutorial.MOST_USED_EXPLANATION, this)
        }
    }

    fun isSwapClockWithWidget() = swapClockWithWidget

    private fun rebuildClockWidget() {
        if (null != clockHsi) {
            // The old clock is removed by key first. Its replacement is put again by
            // updateClockHsi after the flag is re-read.
            putHsi(clockHsi, false)
        }
        swapClockWithWidget = appComponent().preferences.getBoolean("dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET", false)
        val settings = appComponent().settings()
        settings.setClockSpan(if (swapClockWithWidget) {
            val widget = appComponent().ranking().pinnedItems().widget() as WidgetTile?
            // The widget's pixel width in columns of the screen's width, a part column counting whole.
            val widgetWidth = widget?.let { Math.ceil(it.widthPx() * settings.columnCount().toDouble() / settings.getWidth()).toInt() } ?: 0
            settings.clampClockSpan(settings.columnCount() - widgetWidth)
        } else settings.defaultClockSpan())
        // The span is saved before the clock is rebuilt, since the rebuild reads settings.
        settings.saveClockSpan()
        updateClockHsi()
        refreshWidgetHsi()
        appComponent().launch {
            // Scrolls to the top after a 100 ms delay, once the new entries have been posted.
            delay(100)
            appComponent().permissionChecks.dispatcher.scrollToTop()
        }
    }

    private fun reloadClockSettings() {
        val settings = appComponent().preferences
        showClock = settings.getBoolean("dralalio.launcher.key.SHOW_CLOCK", true)
        showCalendar = settings.getBoolean("dralalio.launcher.key.SHOW_CALENDAR", true)
        updateClockHsi()
    }

    private fun loadFabAction(key: String): ItemInfo? {
        val id = preferences.getInt(key, -1)
        // A missing or negative id gives null. Other ids go through the launcher's item lookup.
        return if (id >= 0) appComponent().launcher().getItem(ItemRequest.fromId(id)) else null
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String) {
        // Keys not listed here are ignored.
        when (key) {
            "dralalio.launcher.key.SHOW_CLOCK" -> {
                // Both clock keys reload both flags and rebuild the clock.
                reloadClockSettings()
            }

            "dralalio.launcher.key.SHOW_CALENDAR" -> {
                reloadClockSettings()
            }

            "dralalio.launcher.key.SHOW_MEDIA_PLAYER" -> {
                showMediaPlayer = preferences.getBoolean("dralalio.launcher.key.SHOW_MEDIA_PLAYER", true)
                refreshMediaHsi()
            }

            "dralalio.launcher.key.FAB_TAP_ACTION" -> {
                // The action is reloaded before createFab, because createFab reads fabTapAction.
                fabTapAction = loadFabAction(key)
                fabIcon = createFab()
                appComponent().wallpaperController().onFabChanged(this)
                appComponent().settings.host?.onScreenChanged()
            }

            "dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET" -> {
                rebuildClockWidget()
            }

            "dralalio.launcher.key.GOOGLE_BUTTON",
            "dralalio.launcher.key.FAB_ICON_TYPE"
            -> {
                fabIcon = createFab()
                appComponent().wallpaperController().onFabChanged(this)
                appComponent().settings.host?.onScreenChanged()
            }

            "dralalio.launcher.key.HIDE_DESKTOP_LABELS" -> {
                reloadHideLabels(true)
            }

            "dralalio.launcher.key.FAB_SWIPE_ACTION" -> {
                fabSwipeAction = loadFabAction(key) ?: ActionItem(appComponent(), 2)
            }
        }
    }

    /**
     * Orders home screen items by their type, then by their position within that type.
     */
    class HsiComparator : Comparator<ExtraEntry> {
        override fun compare(o1: ExtraEntry, o2: ExtraEntry): Int {
            val at1 = o1 as HomeHsi
            val at2 = o2 as HomeHsi
            // Subtraction gives the sign. For example, equal types with positions 3 and 7 give -4,
            // so the first sorts before. A non-HomeHsi argument throws ClassCastException.
            val ct = at1.type().ordinal - at2.type().ordinal
            return if (ct == 0) at1.position() - at2.position() else ct
        }

    }

}

/**
 * Reports the throwable to CrashReporter without rethrowing.
 */
private fun logException(e: Throwable) = CrashReporter.logException(e, null)

/** The tip cards of home are asked for with their channel. */
typealias ShowMostUsedTutorial = Channel

typealias CardRequest = StateStore.Request

private fun CardRequest.type(): Channel = channel

private fun CardRequest.provider(): EventTickListener = provider

private fun EventTickListener.createCard(channel: Channel, host: OnboardingDialog.DialogListener) = createStep(channel, host)

// The component's parts as the home screen reaches them.
private fun AppComponent.notifier(): Notifier = notifier

private fun AppComponent.dialogs(): StateStore = stateStore

/**
 * Tip requests are forwarded with this screen as the provider, and the store then calls isEnabled
 * and createStep.
 */
private fun StateStore.request(channel: Channel, provider: EventTickListener) = notifyChannel(channel, provider)

private fun AppComponent.scrollbar(): ScrollbarPresenter = scrollController

private fun AppComponent.settings(): WorkspacePresenter = settings

private fun AppComponent.wallpaperController(): OnboardingController = onboarding

/**
 * Package name taken from the item's descriptor, as used by the FAB icon and the widget/media
 * checks.
 */
private fun ItemInfo.packageName(): String = itemDescriptor.packageName

private fun PaddedWidgetItem.holder(): ItemInfo = bindKey

private fun WidgetTile.widthPx(): Int = widthPx

private fun MediaHsi.packageName(): String = getPackageName()

/**
 * Context.getDrawable throws Resources.NotFoundException for an unknown id.
 */
private fun loadDrawable(context: Context, id: Int): Drawable? = context.getDrawable(id)

/** The favourites' provider (the pinned feed). */
typealias ShortcutsProvider = PinnedItemsProvider

/** The scrollbar shows on an entered screen (as the screen and HIDE_SCROLLBAR_IN_HOME say), not on a left one. */
private fun ScrollbarPresenter.setActive(active: Boolean) = if (active) setVisible() else setVisible(false)
