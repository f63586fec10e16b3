package dralalio.launcher.icon

import dralalio.launcher.core.AppComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Searches the icon pack's icons by name: a query that extends [previousQuery] filters the
 * previous result, any other one all icons. The result reaches [search] on the main thread.
 */
class IconQuery(
    private val component: AppComponent,
    private val search: CustomIconSearch,
    private val sections: List<IconPackEntry>,
    private val icons: List<CustomIconItem>,
    private val previousQuery: String?,
    private val query: String,
    private val iconCache: IconCache,
) {
    class Result(val query: String, val icons: List<CustomIconItem>)

    init {
        component.launch {
            val found = withContext(Dispatchers.Default) {
                val needle = query.trim()
                if (previousQuery != null && needle.startsWith(previousQuery)) {
                    icons.filter { it.request.entryName.contains(needle, ignoreCase = true) }
                } else {
                    // The first section ("All") holds every icon; without it the sections are merged.
                    val all = sections.firstOrNull()?.items ?: emptyList()
                    all.filter { it.entryName.contains(needle, ignoreCase = true) }
                        .distinctBy { it.resId }
                        .map { CustomIconItem(component, search, it) }
                }
            }
            search.onSearchResult(Result(query, found))
        }
    }
}
