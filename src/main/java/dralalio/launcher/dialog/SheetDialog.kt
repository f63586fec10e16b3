/*
 * Presents a dialog as a bottom sheet over a dimmed background inside the host's dialog root.
 * Construction adds both views, inflates the content and starts the BottomSheetBehavior hidden.
 * The first global layout installs inset listeners whose callback slides the sheet in. Slide
 * offsets drive the dim alpha, and a hidden state dismisses the dialog. After onStart, the views
 * are removed once the sheet hides.
 */
package dralalio.launcher.dialog

import android.annotation.SuppressLint
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowInsets
import androidx.annotation.LayoutRes
import androidx.core.view.updateLayoutParams
import androidx.core.view.updatePadding
import dralalio.launcher.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import util.setInsetsListener
import util.setOnHiddenCallback

abstract class SheetDialog<DM: DialogBase> constructor(
    host: DialogHost,
    model: DM,
    @LayoutRes private val layoutRes: Int
): InflatedDialog<DM>(host, model), ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Set by onStart; from then on, settle no longer changes the sheet state.
     */
    private var started: Boolean = false

    val dimView: DialogDismissView =
        inflater.inflate(R.layout.dialog_background_dimm, host.dialogRoot, false) as DialogDismissView

    private val sheetContainer: ViewGroup =
        inflater.inflate(R.layout.dialog_sheet_root, host.dialogRoot, false) as ViewGroup

    val contentRoot: ViewGroup

    /**
     * Stays true until the first state change other than settling. Only while it is true do state
     * changes toggle hardware layers or call onSheetHidden.
     */
    private var shown: Boolean

    private val sheetBehavior: BottomSheetBehavior<View>

    protected open val contentView: View
        get() = contentRoot

    final override val parentView: ViewGroup
        get() = sheetContainer

    final override val layoutId: Int
        get() = layoutRes

    init {
        sheetContainer.apply {
            // The dim view is added first so the sheet container is drawn above it.
            host.dialogRoot.addView(dimView)
            host.dialogRoot.addView(this)

            dimView.alpha = 0f

            setOnClickListener {
                dismiss()
            }
        }

        contentRoot = inflateView()
        shown = true
        // BottomSheetBehavior.from needs contentRoot's layout params to carry a bottom sheet
        // behavior. Starting hidden lets settle bring the sheet in.
        sheetBehavior = BottomSheetBehavior.from<View>(contentRoot).apply {
            state = BottomSheetBehavior.STATE_HIDDEN
            addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                    this@SheetDialog.onSlide(bottomSheet, slideOffset)
                    // Below collapsed, the offset runs from -1 (hidden) to 0, so -0.25 gives alpha
                    // 0.75. At or above collapsed, the dim stays full.
                    dimView.alpha = if (slideOffset < 0f) 1f + slideOffset else 1f
                }

                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    this@SheetDialog.onStateChanged(bottomSheet, newState)
                    if (shown) {
                        when (newState) {
                            BottomSheetBehavior.STATE_SETTLING -> {
                                // Hardware layers while the sheet settles
                                contentRoot.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                                dimView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                            }
                            else -> {
                                // Any state other than settling resets the layers and ends the
                                // shown phase, so later transitions skip this block.
                                onSheetHidden()
                            }
                        }
                    }
                }
            })
        }

        // This listener removes itself on the first global layout, so onGlobalLayout does its
        // setup once.
        contentRoot.viewTreeObserver.addOnGlobalLayoutListener(this)
    }

    open protected fun removeFromParent() {
        host.dialogRoot.removeView(sheetContainer)
        host.dialogRoot.removeView(dimView)
    }

    protected open fun shouldSettle(): Boolean {
        return true
    }

    override fun onStart() {
        super.onStart()
        started = true
        // Registers removeFromParent through setOnHiddenCallback, so the container and dim view
        // leave the dialog root when the sheet hides.
        sheetBehavior.setOnHiddenCallback {
            removeFromParent()
        }
    }

    override fun onGlobalLayout() {
        contentRoot.viewTreeObserver.removeOnGlobalLayoutListener(this)
        sheetContainer.setInsetsListener {
                container: View,
                insets: WindowInsets,
                _: Rect,
                margin: Rect
            ->
            container.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                // With margin.top 0 and a top system inset of 24, the top margin becomes 24.
                topMargin = margin.top + insets.systemWindowInsetTop
            }

            // This runs on each inset dispatch, but settle acts only before onStart.
            settle(shouldSettle())
        }

        contentView.setInsetsListener(SheetBottomInsetsHandler)
    }

    @SuppressLint("SwitchIntDef")
    private fun settle(animated: Boolean) {
        if (!started) {
            // A hidden or settling sheet is driven to expanded when animated (the shouldSettle
            // default) or to collapsed otherwise. An already expanded sheet only gets full dim.
            when (sheetBehavior.state) {
                BottomSheetBehavior.STATE_SETTLING,
                BottomSheetBehavior.STATE_HIDDEN -> {
                    sheetBehavior.state = when (animated) {
                        true -> BottomSheetBehavior.STATE_EXPANDED
                        else -> BottomSheetBehavior.STATE_COLLAPSED
                    }
                }
                BottomSheetBehavior.STATE_EXPANDED -> {
                    dimView.alpha = 1f
                }
            }
        }
    }

    open protected fun onSheetHidden() {
        contentRoot.setLayerType(View.LAYER_TYPE_NONE, null)
        dimView.setLayerType(View.LAYER_TYPE_NONE, null)
        shown = false
    }

    override fun onDismiss() {}

    open protected fun onStateChanged(bottomSheet: View, newState: Int) {
        when (newState) {
            // Reaching hidden, by dragging or otherwise, dismisses the dialog through the dialog
            // manager.
            BottomSheetBehavior.STATE_HIDDEN -> {
                dismiss()
            }
        }
    }

    open protected fun onSlide(bottomSheet: View, slideOffset: Float) {}

    private object SheetBottomInsetsHandler:
        Function4<View, WindowInsets, Rect, Rect, Unit> {
            override fun invoke(
                container: View,
                insets: WindowInsets,
                padding: Rect,
                margin: Rect
            ) {
                // Bottom padding is the padding Rect's bottom plus the bottom system inset, for
                // example 16 + 48 = 64.
                container.updatePadding(
                    bottom = padding.bottom + insets.systemWindowInsetBottom
                )
            }
    }
}
