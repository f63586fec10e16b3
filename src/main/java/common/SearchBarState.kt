package common

import androidx.lifecycle.MutableLiveData

/**
 * What the home search bar shows: its [text], whether it takes input, and the list position past
 * which it hides (null: it never hides while scrolling). No state: no search bar.
 */
data class SearchBarState(val text: String, val isEnabled: Boolean, val scrollThreshold: Int?) {
    companion object {
        /** The bar's state, set by the search screen and observed by ToolbarSearchController. */
        val current = MutableLiveData<SearchBarState?>()
    }
}
