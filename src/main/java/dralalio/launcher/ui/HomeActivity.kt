/*
 * The launcher's home screen: it builds a drag-enabled grid list, a fast scroller, a toolbar
 * search and a gesture-driven floating button, then keeps them placed around the system bars.
 * Insets arrive in onApplyWindowInsets and are stored in scrollPreferences, and updateLayout reads
 * the stored bar heights to move guidelines, size the scrims and set scrollbar offsets, but only
 * after the first global layout has set layoutReady. Preference, purchase and fullscreen changes
 * all go through updateStatusBarVisibility to decide immersive mode. Intents, back presses and
 * start/stop are passed to a LauncherRouter, and the private extensions at the end map component
 * members to the names used here.
 */
package dralalio.launcher.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.os.IBinder
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowInsets
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.purchase.AppBarController
import app.purchase.BillingManager
import app.purchase.ThemingManager
import common.GestureHelper
import android.content.Context
import androidx.lifecycle.MutableLiveData
import dralalio.launcher.core.AppComponent
import app.purchase.IntentChecker
import app.purchase.LauncherEvent
import app.purchase.LauncherRouter
import app.purchase.MathUtils
import app.purchase.ResourceUtils
import app.purchase.ScrollPreferences
import app.purchase.HomeActionDispatcher
import app.purchase.PermissionChecks
import common.ScrollbarBinder
import app.purchase.ThemeState
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.dialog.DialogPlacement
import dralalio.launcher.scrollbar.FastScroller
import dralalio.launcher.scrollbar.ScrollbarHandle
import dralalio.launcher.scrollbar.ScrollbarSections
import dralalio.launcher.scrollbar.ScrollbarView
import dralalio.launcher.settings.SettingsActivity
import dralalio.launcher.util.LightStatusBarHelper
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlin.math.abs

/**
 * The activity registers itself as each of these listeners in onCreate; the preference and
 * purchase listeners are removed in onDestroy, and the global-layout listener removes itself after
 * the first layout.
 */
class HomeActivity : ImmersiveLauncherActivity(), ViewTreeObserver.OnGlobalLayoutListener,
        View.OnApplyWindowInsetsListener, BillingManager.PurchaseListener,
        SharedPreferences.OnSharedPreferenceChangeListener, View.OnLayoutChangeListener {

    /**
     * The outer container: dialogs attach to it through dialogRoot, and updateLayout passes its
     * height to scrollPreferences.
     */
    lateinit var rootView: ViewGroup
    lateinit var recyclerView: RecyclerView
        private set
    lateinit var itemTouchHelper: ItemTouchHelper
        private set
    private lateinit var scrollView: ScrollbarView
    lateinit var appBarController: AppBarController
        private set
    private lateinit var scrollHandle: ScrollbarHandle
    private lateinit var toolbarSearch: ToolbarSearchController
    private lateinit var topGuideline: Guideline
    private lateinit var bottomGuideline: Guideline
    private lateinit var bottomScrim: View
    private lateinit var largeFab: FloatingActionButton

    /**
     * Taken from scrollbarBinder in onCreate, so it can only be used after bindViews has run.
     */
    lateinit var fastScroller: FastScroller
    lateinit var scrollbarBinder: ScrollbarBinder

    private lateinit var scrollPreferences: ScrollPreferences
    private lateinit var scrimTop: View
    private lateinit var launcherRouter: LauncherRouter

    /**
     * Mirrors onWindowFocusChanged; onNewIntent uses it to tell whether a home press came while
     * this window already had focus.
     */
    private var hasWindowFocus: Boolean = false
    /**
     * Set only by setFullscreen; it forces immersive mode and adds SYSTEM_UI_FLAG_HIDE_NAVIGATION
     * in getExtraSystemUiFlags.
     */
    private var fullscreenRequested: Boolean = false
    /**
     * Stays false until the first onGlobalLayout. Until then, insets are still stored but
     * updateLayout is not run, and onLayoutChange returns early.
     */
    private var layoutReady: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Before super.onCreate, so the home tiles are inflated with the chosen font.
        TypefaceLayoutFactory.install(this)
        super.onCreate(savedInstanceState)

        LightStatusBarHelper.updateFor(resources)
        setRotationAllowed(resources.getBoolean(R.bool.allow_rotation))
        // The theme is set before setContentView so the layout inflates with it.
        setTheme(appComponent.themeManager.themeResId)
        setContentView(R.layout.home_activity)

        launcherRouter = LauncherRouter(this, appComponent)
        scrollPreferences = appComponent.scrollPreferences
        // Must run before the next line, because bindViews is where scrollbarBinder is assigned.
        bindViews()

        fastScroller = scrollbarBinder.fastScroller
        appBarController = AppBarController(appComponent, this)
        // The scroller is handed to scrollPreferences here and released through detach in
        // onDestroy.
        scrollPreferences.attach(fastScroller, waitForLayout = false)

        rootView.setOnApplyWindowInsetsListener(this)
        rootView.addOnLayoutChangeListener(this)
        rootView.viewTreeObserver.addOnGlobalLayoutListener(this)

        observeViewModel()
        appComponent.preferences.registerOnSharedPreferenceChangeListener(this)
        appComponent.launcherComponent.addBackupListener(this, false)
        appComponent.saveStore.init(appComponent)
        // Sets immersive mode from the current preference and pro state before any change callback
        // arrives.
        updateStatusBarVisibility()

        launcherRouter.init()

        Configuration(resources.configuration)
        // Handling a launcher event always finishes this activity afterwards.
        // An event is handled once: it is taken off before it runs, so a later home isn't finished by it.
        appComponent.settings.launcherEvent.observe(this, Observer { event ->
            if (event == null) return@Observer
            @Suppress("UNCHECKED_CAST")
            (appComponent.settings.launcherEvent as MutableLiveData<LauncherEvent?>).value = null
            event.handle(this)
            finish()
        })
        // Opened by a Locale/Tasker host to edit a plugin setting
        if (intent.action == "com.twofortyfouram.locale.intent.action.EDIT_SETTING" && IntentChecker.isValid(intent)) {
            appComponent.profileManager.handleTaskerEditIntent(this)
        }
    }

    /**
     * Dialogs opened from the home attach to rootView and use the HOME placement.
     */
    override val dialogRoot: ViewGroup
        get() = rootView

    override val placement: DialogPlacement
        get() = DialogPlacement.HOME

    override fun onDestroy() {
        super.onDestroy()
        scrollbarBinder.destroy()
        appComponent.preferences.unregisterOnSharedPreferenceChangeListener(this)
        appComponent.launcherComponent.removeBackupListener(this)

        scrollPreferences.detach(fastScroller)
        launcherRouter.destroy()
    }

    override fun onStop() {
        super.onStop()
        launcherRouter.onStop()
    }

    override fun onStart() {
        super.onStart()
        launcherRouter.onStart()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (Intent.ACTION_MAIN != intent.action) {
            return
        }
        val categories = intent.categories
        // Home takes precedence when an intent carries both the home and the launcher category.
        // Intents with no categories are ignored.
        if (categories != null) {
            if (categories.contains(Intent.CATEGORY_HOME)) {
                // The infix and binds tighter than ==, so this reads hasWindowFocus && (flags and
                // BROUGHT_TO_FRONT) == 0. For example, a home press with focus and flags 0 gives
                // true, while an intent that brought the activity to front gives false.
                val shouldExit = hasWindowFocus && intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT == 0
                launcherRouter.handleHome(this, shouldExit)
            } else if (categories.contains(Intent.CATEGORY_LAUNCHER)) {
                launcherRouter.handleLauncher()
            }
        }
    }

    /**
     * The base class gets the first chance to consume back. Otherwise the router handles it, and
     * true is always returned, so the default back behaviour never runs.
     */
    override fun handleBackPressed(): Boolean {
        if (super.handleBackPressed()) {
            return true
        }
        launcherRouter.handleBack()
        return true
    }

    override fun onGlobalLayout() {
        // Removing itself first makes this run once. After it, inset and layout changes call
        // updateLayout directly.
        rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        layoutReady = true
        if (!isDestroyed) {
            updateLayout()
            // The token is null while the decor view is missing or not yet attached. When it
            // exists, it is used to center the wallpaper offsets.
            val binder = windowToken()
            if (binder != null) {
                appComponent.themeManager.attachToken(binder)
            }
        }
    }

    /**
     * Repeats the token hand-off from onGlobalLayout, so the wallpaper offsets are centered by
     * whichever of the two runs while a token exists.
     */
    override fun onAttachedToWindow() {
        val binder = windowToken()
        if (binder != null) {
            appComponent.themeManager.attachToken(binder)
        }
    }

    fun windowToken(): IBinder? {
        // peekDecorView returns null instead of creating the decor view, so calling this early has
        // no side effect.
        val decorView = window.peekDecorView()
        return decorView?.windowToken
    }

    override fun onResume() {
        super.onResume()
        appComponent.activityTracker.trackResume()
    }

    override fun onPause() {
        // The tracker's current activity is cleared before super.onPause; onResume sets it again.
        appComponent.activityTracker.setCurrentActivity(null)
        super.onPause()
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String?) {
        // The key can be null, so the literal is compared first; a null key then simply matches
        // nothing.
        if ("dralalio.launcher.key.HIDE_STATUS_BAR" == key) {
            updateStatusBarVisibility()
        }
        if ("dralalio.launcher.key.GRID_LAYOUT" == key) {
            // The list takes the new columns; home then lays its clock out across them.
            (recyclerView.layoutManager as GridLayoutManager).spanCount = appComponent.settings.columnCount()
            appComponent.settings.homeScreen.onGridChanged(appComponent.settings)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        hasWindowFocus = hasFocus
    }

    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        // Width changes are ignored; only a moved top or bottom edge reruns updateLayout.
        if (!layoutReady) {
            return
        }
        if (oldTop != top || oldBottom != bottom) {
            updateLayout()
        }
    }

    private fun setRotationAllowed(allowRotation: Boolean) {
        requestedOrientation = if (allowRotation)
            // NOSENSOR keeps the orientation fixed regardless of the device sensor.
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        else
            ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
    }

    /**
     * Every observer is bound to this activity's lifecycle, and null values are skipped, leaving
     * the previous state in place.
     */
    private fun observeViewModel() {
        val scrollController = appComponent.scrollController
        scrollController.itemsLiveData.observe(this, Observer<List<ScrollbarSections.Section>> { sections ->
            if (sections != null) {
                fastScroller.setSections(sections)
            }
        })
        scrollController.visibleLiveData.observe(this, Observer<Boolean> { visible ->
            if (visible != null) {
                fastScroller.setFastScrollEnabled(visible)
            }
        })
        val fabBinder = appComponent.fabBinder
        fabBinder.observe(this, largeFab)
        appComponent.themeManager.themeState.observe(this, Observer<ThemeState> { state ->
            if (state != null) {
                fastScroller.setScrollbarColors(state.primaryColor, state.accentColor)
                toolbarSearch.applyStyle(state)
                fabBinder.applyThemeColors(largeFab, state)
            }
        })
        val dispatcher = appComponent.permissionChecks.homeActionDispatcher
        // This live data switches the home scrollbar on and off through scrollbarBinder.
        dispatcher.scrollbarShownLiveData.observe(this, Observer<Boolean> { shown ->
            if (shown != null) {
                scrollbarBinder.setHomeScrollbarEnabled(shown)
            }
        })
        dispatcher.observe(this)
    }

    private fun updateStatusBarVisibility() {
        val desiredImmersive = appComponent.preferences.getBoolean("dralalio.launcher.key.HIDE_STATUS_BAR", false)
        // Immersive mode applies if the preference is set and the user has pro (hiding the status
        // bar is a pro feature; re-checked on every purchase change), or whenever fullscreen was
        // requested. Because of operator precedence, fullscreenRequested alone is enough.
        val effectiveImmersive = desiredImmersive && appComponent.billingManager.proState.isPro || fullscreenRequested
        // immersiveEnabled is inherited and applies the result.
        immersiveEnabled = effectiveImmersive
    }

    /**
     * Sizes everything from the stored bar heights. Example with status 63, nav 126 and density
     * 2.625: topInset starts at 126 + 21 = 147 and bottomInset at 157 (157.5 truncated), each then
     * passed through clampMax with its maximum. topInset, which comes from the navigation bar,
     * sizes the bottom scrim; bottomInset, which comes from the status bar, sizes the top scrim.
     */
    private fun updateLayout() {
        val statusBarHeight = scrollPreferences.statusBarHeight
        val navBarHeight = scrollPreferences.navBarHeight

        val topGuideParams = topGuideline.layoutParams as ConstraintLayout.LayoutParams
        // Params are reassigned only when a value changed. Assigning layoutParams is what requests
        // a new layout, so mutating the object alone would not apply the change.
        if (topGuideParams.guideBegin != statusBarHeight) {
            topGuideParams.guideBegin = scrollPreferences.statusBarHeight
            topGuideline.layoutParams = topGuideParams
        }
        val bottomGuideParams = bottomGuideline.layoutParams as ConstraintLayout.LayoutParams
        if (bottomGuideParams.guideEnd != navBarHeight) {
            bottomGuideParams.guideEnd = scrollPreferences.navBarHeight
            bottomGuideline.layoutParams = bottomGuideParams
        }

        val topInset = MathUtils.clampMax(navBarHeight + (8f * scrollPreferences.density).toInt(), scrollPreferences.maxTopInset)
        val bottomInset = MathUtils.clampMax((statusBarHeight * 2.5).toInt(), scrollPreferences.maxBottomInset)
        scrollbarBinder.setInsets(statusBarHeight, topInset)

        val scrimParams = scrimTop.layoutParams
        scrimParams.height = bottomInset
        scrimTop.layoutParams = scrimParams

        // True when the navigation bar is taller than the max_gesture_nav_bar_size dimension. Only
        // then is the bottom scrim shown and sized.
        val isGestureNavBar = navBarHeight > ResourceUtils.getDimenPx(this, R.dimen.max_gesture_nav_bar_size)
        bottomScrim.visibility = if (isGestureNavBar) View.VISIBLE else View.GONE
        if (isGestureNavBar) {
            val bottomScrimParams = bottomScrim.layoutParams
            bottomScrimParams.height = topInset
            bottomScrim.layoutParams = bottomScrimParams
        }

        // With a status bar of 63 the top offset is 94 (94.5 truncated). The bottom offset uses
        // topInset only when the bar exceeds the threshold, and is 0 otherwise.
        scrollView.setOffsets((statusBarHeight * 1.5f).toInt(), if (isGestureNavBar) topInset else 0)
        scrollPreferences.setRootHeight(rootView.height)

        // The toolbar height is updated before updateClipBounds, which reads the toolbar's
        // position and size.
        toolbarSearch.updateToolbarHeight()
        updateClipBounds()
        rootView.requestLayout()
        rootView.invalidate()
    }

    override fun getExtraSystemUiFlags(): Int {
        // LAYOUT_HIDE_NAVIGATION is always set so content can lay out behind the navigation bar;
        // the bar itself is hidden only in fullscreen.
        var flags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        if (fullscreenRequested) {
            flags = flags or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }
        return flags
    }

    override fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets {
        // updateInsets runs before layoutReady is checked, so insets are recorded even before the
        // first layout. Only a true result, once layout is ready, reruns updateLayout.
        if (!isDestroyed && scrollPreferences.updateInsets(insets) && layoutReady) {
            updateLayout()
        }
        // The insets are returned unconsumed, so child views still receive them.
        return insets
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun bindViews() {
        rootView = findViewById(R.id.root_view)
        scrollView = rootView.findViewById(R.id.scroll_view)
        scrollHandle = rootView.findViewById(R.id.scrollbar_handle)
        val recyclerView = scrollView.findViewById<RecyclerView>(R.id.recycler_view)
        this.recyclerView = recyclerView
        // The span count comes from settings; onSharedPreferenceChanged updates this same manager
        // when the grid preference changes.
        recyclerView.layoutManager = GridLayoutManager(this, appComponent.settings.columnCount()).apply {
            spanSizeLookup = appComponent.settings.spanSizeLookup
        }
        recyclerView.adapter = appComponent.settings.adapter
        itemTouchHelper = ItemTouchHelper(appComponent.settings.touchCallback)
        itemTouchHelper.attachToRecyclerView(recyclerView)
        largeFab = rootView.findViewById(R.id.large_fab)
        topGuideline = rootView.findViewById(R.id.guideline_top)
        bottomGuideline = rootView.findViewById(R.id.guideline_bottom)

        // Tap, long-press and upward fling on the large button each trigger a settings action.
        val gestureHelper = GestureHelper(this, object : GestureDetector.OnGestureListener {
            override fun onDown(event: MotionEvent): Boolean {
                return false
            }

            override fun onShowPress(event: MotionEvent) {
            }

            override fun onSingleTapUp(event: MotionEvent): Boolean {
                if (!isDestroyed) {
                    appComponent.settings.onTapAction(largeFab)
                }
                return true
            }

            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                return false
            }

            override fun onLongPress(event: MotionEvent) {
                appComponent.settings.onLongPressAction(largeFab)
            }

            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                // A fling counts only when it is upward (negative velocityY) and more vertical
                // than horizontal. For example, vx 300 and vy -1200 qualifies, while vx 500 and vy
                // -200 does not. The swipe action's result is then returned.
                return velocityY < 0 && -velocityY > abs(velocityX) && !isDestroyed && appComponent.settings.onSwipeAction(largeFab)
            }
        })
        gestureHelper.setLongPressEnabled(true)
        // The listener returns false after feeding the detector, so the button still processes the
        // touch itself.
        largeFab.setOnTouchListener(GestureTouchListener(gestureHelper))

        bottomScrim = rootView.findViewById(R.id.scrim_view_bottom)
        scrimTop = rootView.findViewById(R.id.scrim_view_top)
        setupBars(scrimTop, bottomScrim)

        toolbarSearch = ToolbarSearchController(this, appComponent, recyclerView)
        // Built last because it takes the toolbar search controller as well as the scroll views.
        scrollbarBinder = ScrollbarBinder(appComponent, recyclerView, scrollView, scrollHandle, toolbarSearch)
    }

    fun openSettings() {
        // The opened flag is written only on the first call; later calls skip the write.
        if (!appComponent.preferences.getBoolean("dralalio.launcher.key.SETTINGS_OPENED", false)) {
            val editor = appComponent.preferences.edit()
            editor.putBoolean("dralalio.launcher.key.SETTINGS_OPENED", true)
            editor.apply()
        }
        appComponent.context.logEvent("hsi_open_settings")
        startActivity(Intent(this, SettingsActivity::class.java))
        // The slide animation replaces the default transition for the settings launch.
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top)
    }

    fun setFullscreen(fullscreen: Boolean) {
        this.fullscreenRequested = fullscreen
        // Low profile follows fullscreen here; applyImmersiveFlags can override it afterwards.
        this.isLowProfile = fullscreen
        updateStatusBarVisibility()
    }

    /**
     * A purchase can change the pro state, which gates the hide-status-bar preference.
     */
    override fun onPurchaseChanged(update: BillingManager.PurchaseUpdate) {
        updateStatusBarVisibility()
    }

    /** The home's app bar: the list's scroll and the search bar. */
    val desktop: AppBarController
        get() = appBarController

    /**
     * Returns the same controller as desktop.
     */
    fun titleBar(): AppBarController = appBarController

    /** Rebuilds the home (e.g. after a theme change). */
    fun reloadAll() = recreate()

    /**
     * Order matters: setFullscreen first sets isLowProfile to the fullscreen value, and the next
     * line overwrites it. For example, fullscreen true with lowProfile false ends with low profile
     * off.
     */
    fun applyImmersiveFlags(fullscreen: Boolean, lowProfile: Boolean) {
        setFullscreen(fullscreen)
        isLowProfile = lowProfile
    }

    /**
     * While the toolbar is shown, the scroll view is clipped from the toolbar's vertical middle
     * down. For example, y 40 and height 112 give a top of 96. A null bounds value removes
     * clipping.
     */
    fun updateClipBounds() {
        var bounds: Rect? = null
        if (toolbarSearch.isToolbarShown) {
            val search = toolbarSearch.toolbarBox
            val top = (search.y + search.height / 2.0f).toInt()
            bounds = Rect(0, top, scrollView.width, scrollView.height)
        }
        scrollView.clipBounds = bounds
    }

    /**
     * The receiver is the tracker, so this@HomeActivity is needed to pass the activity.
     */
    private fun ActivityTracker.trackResume() = setCurrentActivity(this@HomeActivity)

    /**
     * Feeds every touch to the gesture helper without consuming it.
     */
    private class GestureTouchListener (private val gestureHelper: GestureHelper) : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            gestureHelper.handleTouch(event)
            return false
        }
    }
}

// The component's parts as the home reaches them.
private val AppComponent.themeManager: ThemingManager
    get() = themingManager

/**
 * The base theme resource applied in onCreate before the layout is inflated.
 */
private val ThemingManager.themeResId: Int
    get() = baseThemeRes

/**
 * The theme state that the home observes for scrollbar, search and button colors.
 */
private val ThemingManager.themeState: MutableLiveData<ThemeState>
    get() = getWallpaperInfoLiveData()

/**
 * Handing over a window token centers the wallpaper offsets.
 */
private fun ThemingManager.attachToken(binder: IBinder) = centerWallpaperOffsets(binder)

private val AppComponent.scrollPreferences: ScrollPreferences
    get() = layoutMetrics

/**
 * Returns the component itself, so purchase listeners are added to its billingManager.
 */
private val AppComponent.launcherComponent: AppComponent
    get() = this

private val PermissionChecks.homeActionDispatcher: HomeActionDispatcher
    get() = dispatcher

/** Purchase changes reach the listener (the pro state is re-read then). */
private fun AppComponent.addBackupListener(listener: BillingManager.PurchaseListener, notifyNow: Boolean) =
    billingManager.addListener(listener)

/**
 * Counterpart of addBackupListener, called in onDestroy.
 */
private fun AppComponent.removeBackupListener(listener: BillingManager.PurchaseListener) =
    billingManager.removeListener(listener)

/**
 * Looks up the component from any context, then logs the named event through its analytics.
 */
private fun Context.logEvent(name: String) =
    LauncherApplication.getOrCreateComponent(this).analytics.logFirebaseEvent(name)
