package app.purchase

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable

/**
 * A [BadgeDrawable] that draws a color tinted copy of another drawable
 * centered on top of it.
 **/
class TintedBadgeDrawable(
  context: Context,
  private val badge: Drawable,
  color: Int,
  size: Int
) : BadgeDrawable(context, size) {

  /**
   * Copy the badge's current visibility, state and level onto the tinted drawable so it matches
   * from the first draw.
   */
  init {
    badge.setTint(color)
    badge.setVisible(isVisible, true)
    badge.state = state
    badge.level = level
    invalidateSelf()
  }

  override fun updateBounds(bounds: Rect) {
    super.updateBounds(bounds)
    // half the edge of the inner drawable, relative to the badge width
    val halfSize = bounds.width() * (6f / 22f)
    badge.setBounds(
      (getCenterX() - halfSize).toInt(),
      (getCenterY() - halfSize).toInt(),
      (getCenterX() + halfSize).toInt(),
      (getCenterY() + halfSize).toInt()
    )
  }

  /**
   * The base badge is drawn first so the tinted drawable lands on top of it.
   */
  override fun draw(canvas: Canvas) {
    super.draw(canvas)
    badge.draw(canvas)
  }

  /**
   * Intrinsic and minimum sizes come from the inner drawable, not from size.
   */
  override fun getIntrinsicHeight() = badge.intrinsicHeight

  override fun getIntrinsicWidth() = badge.intrinsicWidth

  override fun getMinimumHeight() = badge.minimumHeight

  override fun getMinimumWidth() = badge.minimumWidth

  companion object
}
