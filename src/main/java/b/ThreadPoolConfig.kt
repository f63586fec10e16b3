package b

import de.Maxr1998.modernpreferences.Preference

/**
 * A row of the Look screen: the preference library's Preference, with its click listener under
 * the screen's name.
 */
open class ThreadPoolConfig(key: String) : Preference(key) {
    fun interface ClickListener : Preference.OnClickListener
}
