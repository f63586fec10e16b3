/*
 * Wraps a stored WidgetInfo as a draggable, persistable launcher item and works out the pixel size
 * of its hosted widget view. The constructor and bindWidget copy the stored width percent, height
 * (converted from dp to px), flags and mode. applyProviderInfo then sets the resize bounds from
 * the provider, and applyLayoutSize turns everything into layout params. Each setter clears
 * sizeApplied so the next applyLayoutSize recomputes. Size and flags are written back through
 * launcher.database.scrollbarSections keyed by itemModel.id, with height saved in dp.
 */
package dralalio.launcher.widget

import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetProviderInfo
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.core.content.ContextCompat
import app.purchase.ComponentUserKey
import app.purchase.ExtraEntry
import app.purchase.ItemInfo
import app.purchase.ItemRequest
import app.purchase.NotificationOwner
import app.purchase.ScaledIconDrawable
import app.purchase.report

import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.icon.transformToAdaptive
import dralalio.launcher.scrollbar.ScrollbarItem
import dralalio.launcher.dialog.ChoiceItem
import dralalio.launcher.util.SwitchCaseException

class WidgetTile(
        component: LauncherComponent,
        widgetInfo: WidgetInfo
) : ItemInfo(
        component,
        NotificationOwner(widgetInfo.provider, component.cacheStore.getUser(widgetInfo.user)),
        ItemRequest(widgetInfo.title, 1)
) {
    /**
     * Bit set: the bits under FLAG_SIZE_MASK are size flags, and FLAG_ALIGN_WITH_ICON makes
     * applyLayoutSize use start gravity instead of centering.
     */
    private var flags = 0
    private var minResizeWidth = 0
    var widthPx = 0
        private set
    var heightPx = 0
        private set

    var minHeight = 0
        private set
    private var minResizeHeight = 0
    /**
     * Stored height in px; setHeightBounds never lets heightPx drop below it.
     */
    private var baseHeight = 0
    /**
     * Divided by 100 in applyLayoutSize to take a share of the available width, with
     * minResizeWidth as a floor.
     */
    private var widthPercent = 0
    /**
     * True once applyLayoutSize has set layout params; any setter resets it so the next call
     * recomputes.
     */
    private var sizeApplied = false

    var gap = 0

    val frame: ComponentUserKey
    var widgetId = 0
    var mode = 0

    var intent: Intent? = null

    init {
        frame = ComponentUserKey(itemDescriptor, widgetInfo.id)
        widgetId = widgetInfo.widgetId
        // widgetId must be assigned first, or the id check in bindWidget would throw.
        bindWidget(widgetInfo)
    }

    private val density: Float
        get() = context.resources.displayMetrics.density

    override fun createIcon(): Drawable {
        val defaultIcon = ScaledIconDrawable(
                context,
                ContextCompat.getDrawable(context, R.drawable.ic_widgets_24dp)!!,
                ContextCompat.getColor(context, R.color.white),
                ContextCompat.getColor(context, R.color.niagara_mid_blue)
        )
        return launcher.iconManager.transformToAdaptive(defaultIcon, itemDescriptor.user)
    }

    override val isDraggable get() = true

    override val isPersistable get() = true

    override fun isPinnable() = true

    /**
     * Widgets are not opened as items, so this always throws.
     */
    override fun onOpen(appComponent: AppComponent, view: android.view.View?, extraEntry: ExtraEntry?, options: Bundle?) {
        throw UnsupportedOperationException()
    }

    override fun onDelete(appComponent: AppComponent) {
        // Only after the user confirms does it release the widget and clear the widget feed item.
        showRemoveConfirmationDialog(R.string.dialog_remove_widget) { _: ChoiceItem, _: View ->
            appComponent.widgetManager.releaseWidget(this)
            appComponent.feedManager.widgetFeed.setItem(null)
        }
    }

    fun setWidthPercent(percent: Int) {
        widthPercent = percent
        sizeApplied = false
    }

    fun setBaseHeight(height: Int) {
        // Sets heightPx directly, without the minResizeHeight bound, until setHeightBounds runs
        // again.
        heightPx =  height
        baseHeight = heightPx
        sizeApplied = false
    }

    fun setStartAligned(startAligned: Boolean) {
        sizeApplied = false
        flags = if (startAligned) {
            flags or FLAG_ALIGN_WITH_ICON
        } else {
            flags and FLAG_ALIGN_WITH_ICON.inv()
        }
    }

    fun bindWidget(widgetInfo: WidgetInfo) {
        // Guards against rebinding the tile to a different stored widget.
        if (widgetInfo.widgetId != widgetId) {
            throw IllegalArgumentException("Widget id doesn't match")
        }
        widthPercent = widgetInfo.widthPercent
        // Stored height is in dp, for example 120 dp at density 2.75 gives 330 px.
        baseHeight = (widgetInfo.height * density).toInt()
        flags = widgetInfo.flags
        mode = widgetInfo.mode
        bindData(
                widgetInfo.title,
                widgetInfo.subtitle,
                widgetInfo.description,
                null,
                0,
                ScrollbarItem.none,
                0,
                0
        )
    }

    /**
     * Checks if all bits of the given flag are set.
     */
    fun hasFlag(flag: Int) = (flags and flag) == flag

    /**
     * Checks if the widget has no size flags.
     */
    fun hasNoSizeFlags() = (flags and FLAG_SIZE_MASK) == 0

    /**
     * Sets or clears the given flag.
     */
    fun setFlag(flag: Int, enabled: Boolean) {
        flags = if (enabled) flags or flag else flags and flag.inv()
    }

    /**
     * Persists the in-memory flags; setFlag and clearSizeFlags change memory only.
     */
    fun saveFlags() {
        launcher.database
            .scrollbarSections
            .updateFlags(itemModel.id, flags)
    }

    /**
     * Clears all size flags from the flags of the widget.
     */
    fun clearSizeFlags() {
        flags = flags and FLAG_SIZE_MASK.inv()
    }

    fun applyProviderInfo(info: AppWidgetProviderInfo) {
        val resources = context.resources
        // The provider's minimum is raised to at least the launcher's dimension floor.
        minResizeWidth = Math.max(info.minResizeWidth,
                resources.getDimensionPixelSize(R.dimen.widget_min_resize_width))
        // Clamps the provider's minimum resize height into the launcher's min and max dimensions,
        // then lifts heightPx to at least that value.
        setHeightBounds(
                info.minResizeHeight.coerceIn(
                        resources.getDimensionPixelSize(R.dimen.widget_min_resize_height),
                        resources.getDimensionPixelSize(R.dimen.widget_max_resize_height)
                )
        )
        // Raw provider value, not clamped like the resize bounds.
        minHeight = info.minHeight
    }

    fun clampHeight(height: Int) = height.coerceIn(minResizeHeight,
            context.resources.getDimensionPixelSize(R.dimen.widget_max_resize_height))

    fun updateWidgetSize() {
        // px back to dp, truncated, for example 330 px at density 2.75 gives 120 dp.
        val heightDp = (heightPx / density).toInt()
        launcher.database
            .scrollbarSections
            .updateSize(itemModel.id, widthPercent, heightDp)
    }

    /**
     * Sizes the widget view to fit the width of [rootView].
     */
    fun applyLayoutSize(rootView: View, widget: AppWidgetHostView, isForced: Boolean) {
        // Once a layout has been applied, later calls do nothing until a setter clears sizeApplied,
        // unless isForced is true.
        if (sizeApplied && !isForced) return

        // Returns with sizeApplied still false, so a later call retries once the root is measured.
        if (rootView.width <= 0) {
            RuntimeException("Root view width is zero. Aborting updating widget size").report()
            return
        }

        check(minResizeWidth > 0 && minResizeHeight > 0 && rootView.width > 0 && heightPx > 0) {
            "At least one widget dimension is invalid (<= 0): " +
            "containerWidth=${rootView.width}, " +
            "minResizeWidth=$minResizeWidth, " +
            "minResizeHeight=$minResizeHeight, " +
            "height=$heightPx"
        }

        val marginLayoutParams = rootView.layoutParams as  ViewGroup.MarginLayoutParams
        // The current margins are added back so the total width stays the same when new margins
        // are applied below.
        val widthSpace = marginLayoutParams.marginStart +
                rootView.width + marginLayoutParams.marginEnd

        // Margins on the launcher come from the tile dimension; in the widgets list they are zero.
        val (marginStart, marginEnd) = when (mode) {
            MODE_ON_LAUNCHER -> {
                val margin = context.resources
                        .getDimensionPixelSize(R.dimen.tile_horizontalMargin)
                margin to margin
            }
            MODE_WIDGETS_LIST -> 0 to 0
            else -> throw SwitchCaseException(mode)
        }

        (rootView.layoutParams as ViewGroup.MarginLayoutParams).apply {
            setMarginStart(marginStart)
            setMarginEnd(marginEnd)
        }
        // Reassigning the params makes the view request a new layout with the changed margins.
        rootView.layoutParams = rootView.layoutParams
        // Parent padding is subtracted too, since the widget cannot use it.
        val availableWidth = widthSpace - marginStart - marginEnd -
                ((rootView.parent as? View)?.let { it.paddingStart + it.paddingEnd } ?: 0)
        // For example, 50% of 1000 px is 500 px. With minResizeWidth 600 the result is max(500,
        // min(1000, 600)) = 600. The min() keeps the floor from exceeding the available width.
        widthPx = Math.max((widthPercent/100f * availableWidth).toInt(),
                Math.min(availableWidth, minResizeWidth))
        val appliedWidthDp = (widthPx / density).toInt()
        val appliedHeightDp = (heightPx / density).toInt()
        // Posted to the current thread's looper, so the host view's size update runs after this
        // method returns.
        Handler().post {
            widget.updateAppWidgetSize(null, appliedWidthDp,
                    appliedHeightDp, appliedWidthDp, appliedHeightDp)
        }

        val gravity = if ((flags and FLAG_ALIGN_WITH_ICON) == FLAG_ALIGN_WITH_ICON) {
            Gravity.START
        } else {
            Gravity.CENTER_HORIZONTAL
        }
        widget.layoutParams = FrameLayout.LayoutParams(widthPx, heightPx, gravity)
        // Marks the params current so repeated non-forced calls return early.
        sizeApplied = true
    }

    private fun setHeightBounds(height: Int) {
        minResizeHeight = height
        // The resize minimum wins over a smaller stored height.
        heightPx = Math.max(height, baseHeight)
    }

    companion object {
        const val FLAG_ALIGN_WITH_ICON = 0x40
        /**
         * Low six bits, kept apart from FLAG_ALIGN_WITH_ICON.
         */
        private const val FLAG_SIZE_MASK = 0x3f

        const val MODE_ON_LAUNCHER = 0
        const val MODE_WIDGETS_LIST = 1
    }
}
