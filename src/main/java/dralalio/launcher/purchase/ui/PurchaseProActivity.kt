package dralalio.launcher.purchase.ui

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.purchase.BillingManager
import app.purchase.MessageTile
import app.purchase.PurchaseController
import app.purchase.PurchaseSheet
import app.purchase.SheetHost
import dralalio.launcher.R
import dralalio.launcher.ui.BaseLauncherActivity
import dralalio.launcher.util.BRException
import kotlinx.coroutines.launch

/**
 * The pro screen: the benefits and offers while pro is locked, with a sheet holding the price, buy and
 * restore; a "pro unlocked" message once the purchase records entitle to pro.
 */
class PurchaseProActivity : BaseLauncherActivity(), SheetHost, BillingManager.PurchaseListener {

    enum class ProState { NONE, LOCKED, UNLOCKED }

    override val activity get() = this
    override lateinit var viewModel: PurchaseController

    lateinit var rootView: ViewGroup
        private set
    val rootContainer: ViewGroup get() = rootView
    override val dialogRoot: ViewGroup get() = rootView

    var state = ProState.NONE
        private set

    private var background: ProLockedBackground? = null
    private var sheet: PurchaseSheet? = null
    private var tilt: ParallaxTiltController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.purchase_activity)
        rootView = findViewById(R.id.root_view)
        viewModel = PurchaseController(appComponent.billingManager, appComponent.saveSystem)
        appComponent.billingManager.addListener(this)
        tilt = ParallaxTiltController(this, findViewById(R.id.hero_view), rootView)
        lifecycleScope.launch {
            viewModel.load()
            showState()
        }
    }

    override fun onResume() {
        super.onResume()
        tilt?.startListening()
    }

    override fun onPause() {
        tilt?.stopListening()
        super.onPause()
    }

    override fun onDestroy() {
        appComponent.billingManager.removeListener(this)
        super.onDestroy()
    }

    override fun onPurchaseChanged(update: BillingManager.PurchaseUpdate) {
        lifecycleScope.launch { showState() }
    }

    private suspend fun showState() {
        val newState = if (viewModel.isEntitled) ProState.UNLOCKED else ProState.LOCKED
        if (newState == state) {
            sheet?.bindContent()
            return
        }
        state = newState
        sheet?.destroyAndWaitForAnimation()
        sheet = null
        background?.destroyAndWaitForAnimation()
        background = null
        when (newState) {
            ProState.LOCKED -> {
                background = ProLockedBackground(this).also { it.onCreateSuspend() }
                sheet = BuySheet(this).also { it.bindContent() }
            }
            else -> MessageTile(this).setMessage(getString(R.string.purchase_pro_unlocked), "", "")
        }
    }

    override fun setSheetHeight(height: Int) {
        background?.onStateChanged(height)
    }

    override fun dismiss() = finish()

    /** Price, buy and restore. */
    private class BuySheet(host: SheetHost) : PurchaseSheet(host) {
        override val highlightedButton: TextView? get() = primaryButton

        override fun bindContent() {
            val details = viewModel.skuState.proDetails
            headerText.text = if (details != null) activity.getString(R.string.purchase_pro_price, details.price)
            else activity.getString(R.string.purchase_pro_price_unavailable)
            primaryButton.isEnabled = details != null
            primaryButton.setOnClickListener {
                if (details != null) try {
                    state.launchBillingFlow(activity, details)
                } catch (e: BRException) {
                    headerText.setText(R.string.purchase_pro_price_unavailable)
                }
            }
            secondaryButton.setOnClickListener(View.OnClickListener { state.restorePurchases() })
        }
    }

    companion object {
        const val EXTRA_SOURCE = "dralalio.launcher.extra.PRO_SOURCE"
    }
}
