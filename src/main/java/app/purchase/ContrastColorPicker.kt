package app.purchase

import android.graphics.Color
import androidx.core.graphics.ColorUtils

/** Black or white, whichever reads better on [color]. */
class ContrastColorPicker(private val color: Int) {
    fun contrastColor(): Int =
        if (ColorUtils.calculateContrast(Color.BLACK, color or 0xFF000000.toInt()) >=
            ColorUtils.calculateContrast(Color.WHITE, color or 0xFF000000.toInt())) Color.BLACK else Color.WHITE
}
