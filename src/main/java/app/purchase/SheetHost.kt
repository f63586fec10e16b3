package app.purchase

import android.view.View
import android.view.ViewPropertyAnimator
import dralalio.launcher.core.AppComponent
import dralalio.launcher.purchase.ui.PurchaseProActivity

/**
 * The pro screen as its sheets, tiles and backgrounds see it.
 */
interface SheetHost {
    val activity: PurchaseProActivity
    val viewModel: PurchaseController
    val purchaseModel: PurchaseController get() = viewModel
    val appComponent: AppComponent

    /** The purchase sheet's height, which the background keeps free at its bottom. */
    fun setSheetHeight(height: Int)

    fun dismiss()
}

/** Fades a pro screen background in. */
suspend fun View.animateBackgroundIn() = animate().alpha(1f).awaitAnimationEnd()

/** Runs [animator] and waits for its end. */
suspend fun awaitAnimator(animator: ViewPropertyAnimator) = animator.awaitAnimationEnd()
