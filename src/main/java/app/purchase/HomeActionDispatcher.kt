/*
 * Delivers home-screen actions to a HomeActivity and passes tick and refresh calls on to
 * registered listeners. sendAction pushes one action through the ActionQueue, with an optional
 * payload kept in pendingValue. postAction collects actions in a set held by LiveData, and the
 * observer runs them all and then empties the set. The activity receives actions only through the
 * observers that observe registers. Both paths end in executeAction, which maps each action to a
 * call on the activity or its components.
 */
package app.purchase

import android.graphics.Point
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.core.AppComponent
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.ActionQueue

class HomeActionDispatcher {

    private val actionQueue = ActionQueue()
    /**
     * The initial capacity is 2. Because the set is a LinkedHashSet, an action posted twice before
     * delivery runs only once, in the order it was first posted.
     */
    private val pendingEvents = MutableLiveData(LinkedHashSet<HomeAction>(2))
    private val listeners = ArrayList<Listener>()
    private val scrollbarShown = MutableLiveData<Boolean>()
    // Argument handed to the next action delivered through actionQueue
    private var pendingValue: Any? = null

    val scrollbarShownLiveData: MutableLiveData<Boolean>
        get() = scrollbarShown

    fun observe(activity: HomeActivity) {
        actionQueue.observe(activity) { action ->
            executeAction(activity, action, pendingValue)
            pendingValue = null
        }
        pendingEvents.observe(activity) { actions ->
            actions.forEach { action ->
                executeAction(activity, action, null)
            }
            // This clears the same set instance the LiveData holds, so the next postAction starts
            // from an empty set.
            actions.clear()
        }
    }

    fun addListener(listener: Listener) {
        // A listener that is already registered is not added again, so it gets each notification
        // once.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun notifyTick(tick: Long) {
        listeners.forEach { it.onTick(tick) }
    }

    fun notifyRefresh() {
        listeners.forEach { it.onRefresh() }
    }

    fun postAction(action: HomeAction) {
        // Adds to the held set in place, then posts that same instance. Several posts made before
        // delivery lead to one observer callback, which sees every added action.
        pendingEvents.value?.add(action)
        pendingEvents.postValue(pendingEvents.value)
    }

    fun sendAction(action: HomeAction, value: Any? = null) {
        // The value is stored before send so the actionQueue observer can read it when the
        // action arrives.
        pendingValue = value
        actionQueue.send(action)
    }

    fun setScrollbarShown(value: Boolean) {
        // postValue may be called from any thread; observers receive the value on the main thread.
        scrollbarShown.postValue(value)
    }

    fun scrollToTop() {
        postAction(HomeAction.SCROLL_TO_TOP)
    }

    fun recreateHome() {
        postAction(HomeAction.RECREATE_HOME_ACTIVITY)
    }

    /**
     * Each case that uses a payload checks its type and does nothing when the payload is null or
     * of another type. Actions not listed here fall to the empty else branch.
     */
    private fun executeAction(activity: HomeActivity, action: HomeAction, value: Any?) {
        when (action) {
            HomeAction.OPEN_SETTINGS -> activity.openSettings()
            HomeAction.SCROLL_TO_TOP -> activity.desktop.scrollToTop()
            HomeAction.ENABLE_SEARCH -> activity.desktop.setSearchVisible(true)
            HomeAction.DISABLE_SEARCH -> activity.desktop.setSearchVisible(false)
            HomeAction.RECREATE_HOME_ACTIVITY -> activity.reloadAll()
            HomeAction.IMMERSIVE_OFF -> activity.applyImmersiveFlags(false, false)
            HomeAction.IMMERSIVE_ON -> activity.applyImmersiveFlags(true, false)
            HomeAction.SCROLL_PAGE -> {
                if (value is RecyclerView.SmoothScroller) {
                    activity.desktop.scrollTo(value)
                }
            }
            HomeAction.START_DRAG -> {
                // The payload is the holder whose drag handle was touched.
                if (value is RecyclerView.ViewHolder) {
                    activity.itemTouchHelper.startDrag(value)
                }
            }
            HomeAction.SET_TITLE -> {
                if (value is CharSequence) {
                    activity.titleBar().setTitle(value)
                }
            }
            HomeAction.TAP_ON_WALLPAPER -> {
                if (value is Point) {
                    // The tap reaches the wallpaper only when the activity has a window token.
                    activity.windowToken()?.let {
                        activity.appComponent.themingManager.sendWallpaperTap(it, value)
                    }
                }
            }
            HomeAction.SCROLL_TO_ITEM_INFO -> activity.appComponent.scrollController.releasePendingItem(activity.fastScroller)
            // Both cancel actions stop the desktop's scroll.
            HomeAction.SCROLL_CANCEL, HomeAction.SCROLL_RECYCLER_VIEW_CANCEL -> activity.desktop.stopScroll()
            else -> {}
        }
    }

    interface Listener {
        fun onTick(tick: Long)
        fun onRefresh()
    }
}

/** The home's action dispatcher (one for the component). */
fun AppComponent.homeActions(): HomeActionDispatcher = permissionChecks.dispatcher
