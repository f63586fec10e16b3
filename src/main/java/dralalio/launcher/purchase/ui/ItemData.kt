package dralalio.launcher.purchase.ui

import android.view.ViewGroup
import app.purchase.SheetHost
import app.purchase.animateBackgroundIn

abstract class ItemData(
    private val host: SheetHost,
    layoutId: Int
) {
    protected val activity = host.activity
    protected val state = host.purchaseModel.isEntitled
    private val parent = host.activity.rootView

    /**
     * Inflated with attachToRoot false so the layout params come from parent but the view is added
     * explicitly in init, once per instance.
     */
    protected val backgroundView = (activity.layoutInflater.inflate(layoutId, parent, false) as ViewGroup)

    init {
        // Adding happens during construction, so the view is on screen before onCreateSuspend
        // starts its animation.
        parent.addView(backgroundView)
    }

    protected val parentView: ViewGroup
        get() = parent
    protected open suspend fun onAttachSuspend() {
    }

    // Runs the background animation first, then the subclass start hook.
    suspend fun onCreateSuspend() {
        backgroundView.animateBackgroundIn()
        startAnimation()
        onStartSuspend()
    }

    /**
     * Overrides that skip the super call also skip onAttachSuspend.
     */
    open suspend fun onStartSuspend() {
        onAttachSuspend()
    }

    open suspend fun removeBackground() {
        parent.removeView(backgroundView)
    }

    /** Takes the background away; subclasses animate it out first. */
    open suspend fun destroyAndWaitForAnimation() = removeBackground()

    /** Runs once the background is in; subclasses animate it further. */
    open suspend fun startAnimation() {}

    open fun onDestroy() {}
    open fun onStateChanged(state: Int) {}

    open fun onResume() {}
}
