/*
 * Child access that throws on an out-of-range index.
 */
package app.purchase

import android.view.View
import android.view.ViewGroup

object ViewGroups {
    @JvmStatic
    fun getChildChecked(group: ViewGroup, index: Int): View {
        val childAt = group.getChildAt(index)
        // getChildAt returns null when the index is out of range, so this throws instead,
        // reporting the index and the child count.
        return childAt ?: throw IndexOutOfBoundsException(
            "Index: $index, Size: ${group.childCount}"
        )
    }
}
