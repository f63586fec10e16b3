package common

import androidx.core.graphics.ColorUtils

/** Pushes a colour towards black (or white) until it reaches a contrast ratio against a background. */
object ColorContrast {
    val instance get() = this

    fun ensureContrast(color: Int, background: Int, darken: Boolean, ratio: Double): Int {
        var c = ColorUtils.setAlphaComponent(color, 255)
        var step = 0
        while (ColorUtils.calculateContrast(c, background) < ratio && step++ < 20) {
            c = ColorUtils.blendARGB(c, if (darken) android.graphics.Color.BLACK else android.graphics.Color.WHITE, 0.1f)
        }
        return c
    }
}
