/*
 * Drives the search toolbar from the observed SearchBarState. bindState copies text and enabled
 * state into the field, slides the toolbar in or out, and starts or stops listening to
 * recyclerView scrolling. With a scrollThreshold, scrolling the first visible item to that
 * position hides the toolbar. Text flows back the other way: every edit goes to the current search
 * screen, and a debounced action runs '/' commands or reports the query.
 */
package dralalio.launcher.ui

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.icon.CustomIconSearch
import dralalio.launcher.settings.SearchSettings
import dralalio.launcher.util.ActivityAnimations.EaseInterpolators
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.LightStatusBarHelper
import app.purchase.ItemOrigin
import common.SearchBarState
import app.purchase.SearchScreen
import app.purchase.ThemeState
import common.addDebouncedTextAction

class ToolbarSearchController(private val activity: HomeActivity, private val appCore: AppComponent, private val recyclerView: RecyclerView) : RecyclerView.OnScrollListener() {
	val toolbarBox: View = activity.rootView.findViewById(R.id.toolbar_box)
	private val searchEditText: AppCompatEditText = activity.rootView.findViewById(R.id.toolbar_text)
	/**
	 * Built only on first use, which is when a '/' command arrives.
	 */
	private val settingsLazy = LauncherUtil.createLazy { SearchSettings(activity, appCore) }
	private val settingsValue get() = settingsLazy.value
	
	/**
	 * True while a non-null state is bound.
	 */
	private var hasState = false
	/**
	 * Null disables hiding on scroll.
	 */
	private var scrollThreshold: Int? = null
	private var isScrolledPastThreshold = false

    /**
     * The toolbar counts as shown only with a bound state and not scrolled past the threshold.
     */
    val isToolbarShown: Boolean get() = hasState && !isScrolledPastThreshold
	
	fun updateToolbarHeight() {
		// Casts to ConstraintLayout.LayoutParams, so the box must sit in a ConstraintLayout.
		toolbarBox.layoutParams = (toolbarBox.layoutParams as ConstraintLayout.LayoutParams).apply { height = appCore.layoutMetrics.toolbarHeight }
	}
	
	override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        updateScrolledPastThreshold()
    }
	
	private fun updateScrolledPastThreshold() {
		// Example: with threshold 3, first visible position 3 gives true and 2 gives false. A null
		// threshold always gives false. Animating only on a change keeps scroll events from
		// restarting the animation.
		val newValue = scrollThreshold?.let { (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() >= it } ?: false
		if (newValue != isScrolledPastThreshold) {
			isScrolledPastThreshold = newValue
			animateToolbarVisibility()
		}
	}
	
	private fun bindState(state: SearchBarState?) {
		// A disabled state always overwrites the text. An enabled state writes only when the text
		// differs, so the text listeners don't fire again for text the field already holds.
		state?.takeUnless{ it.isEnabled }?.let{ searchEditText.setText(it.text) } ?:
		    state?.takeIf{ searchEditText.text?.toString() != it.text }?.let{ searchEditText.setText(it.text) }
		
		val isEnabled = state?.isEnabled ?: false
		searchEditText.isEnabled = isEnabled
		// Toggles hasState only when the presence of a state differs from it, then animates once.
		state != null != hasState && run{ hasState = !hasState; animateToolbarVisibility(); true }
		// Focus and the soft keyboard are requested only when enabling a field that lacks focus.
		if (isEnabled && !searchEditText.hasFocus()) {
			searchEditText.requestFocus()
			activity.inputMethodManager.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT)
		}
		
		scrollThreshold = state?.scrollThreshold
        scrollThreshold?.let {
            // Removed first so a repeated state does not register this listener twice
            recyclerView.removeOnScrollListener(this)
            recyclerView.addOnScrollListener(this)
            updateScrolledPastThreshold()
        } ?: run {
            recyclerView.removeOnScrollListener(this)
            updateScrolledPastThreshold()
        }
	}
	
	private fun animateToolbarVisibility() {
		activity.updateClipBounds()
		if (isToolbarShown) {
			// Slides down from above by the box's bottom offset.
			TranslateAnimation(0f, 0f, -toolbarBox.bottom.toFloat(), 0f).apply {
				duration = 300L
				interpolator = EaseInterpolators.showInterpolator
			}.run {
				toolbarBox.startAnimation(this)
				toolbarBox.visibility = View.VISIBLE
				searchEditText.visibility = View.VISIBLE
			}
		}
		else if (toolbarBox.visibility == View.VISIBLE) {
			TranslateAnimation(0f, 0f, 0f, -toolbarBox.bottom.toFloat()).apply {
				duration = 250L
				interpolator = EaseInterpolators.hideInterpolator
				setAnimationListener(object : Animation.AnimationListener {
					override fun onAnimationStart(animation: Animation) {}
					override fun onAnimationRepeat(animation: Animation) {}
					override fun onAnimationEnd(animation: Animation) {
						if (!activity.isDestroyed) toolbarBox.visibility = View.INVISIBLE
					}
				})
			}.run{ toolbarBox.startAnimation(this) }
		}
	}
	
	fun applyStyle(theme: ThemeState) {
		LightStatusBarHelper.applyTo(theme.isLightTheme, searchEditText)
		searchEditText.setTextColor(theme.textColor)
		searchEditText.setHintTextColor(theme.hintColor)
	}
	
	init {
		searchEditText.typeface = appCore.textProvider.fontSet.getTypeface(true, false)
		SearchBarState.current.observe(activity, Observer(::bindState))
		
		// Notify when the search field loses focus with no input; posted, as the field also loses it
		// while the search screen is being left.
		searchEditText.onFocusChangeListener = View.OnFocusChangeListener{ _, hasFocus -> if (!hasFocus && searchEditText.text?.isEmpty() != false) searchEditText.post { appCore.settings.showHome() } }
		
		// Run a '/' command or the query.
		searchEditText.addDebouncedTextAction(3) {
			val text = searchEditText.text?.toString() ?: ""
			
			// Acts only on the search screen. "/abc" passes "abc" to handlesCommand; unhandled
			// commands and plain text go to onQueryChanged.
			if (appCore.settings.screen.origin == ItemOrigin.SEARCH) {
				if (!TextUtils.isEmpty(text) && text[0] == '/' && settingsValue.handlesCommand(text.substring(1))) {
					// Handled as a command
				}
				else appCore.settings.onQueryChanged(searchEditText)
			}
		}
		
		// Search when text changes.
		searchEditText.addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
			override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
			override fun afterTextChanged(editable: Editable) {
				val input = editable.toString()
				if (activity.isDestroyed) return
				
				val ui = appCore.settings.screen
				// The casts rely on each origin matching its screen type; other origins ignore the
				// edit.
				when (ui.origin) {
					ItemOrigin.SEARCH -> (ui as SearchScreen).updateQuery(input)
					ItemOrigin.CUSTOM_ICON_SEARCH -> (ui as CustomIconSearch).search(input)
					else -> {}
				}
			}
		})
	}
}
