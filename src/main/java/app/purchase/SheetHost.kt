package app.purchase

import dralalio.launcher.core.AppComponent
import dralalio.launcher.purchase.ui.PurchaseProActivity

/**
 * The pro screen as its sheets, tiles and backgrounds see it.
 */
interface SheetHost {
    val activity: PurchaseProActivity
    val viewModel: PurchaseController
    val appComponent: AppComponent

    /** The purchase sheet's height, which the background keeps free at its bottom. */
    fun setSheetHeight(height: Int)

    fun dismiss()
}
