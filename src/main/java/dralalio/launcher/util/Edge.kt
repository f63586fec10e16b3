package dralalio.launcher.util

import android.text.TextUtils
import android.view.View
import java.util.Locale

/** A horizontal edge of the screen, relative to the reading direction. */
enum class Edge {
    START, END;

    /** The start edge is on the right in a right-to-left locale. */
    fun isRight(): Boolean {
        val rtl = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL
        return if (this == START) rtl else !rtl
    }
}
