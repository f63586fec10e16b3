/*
 * Builds the locked pro purchase screen as a RecyclerView list of promotion, bullet, headline and
 * button items shown through a PurchaseAdapter. The constructor builds the item list from the
 * billing view model's state. It then pushes the list below the toolbar, either at once if the
 * list is already laid out or on its first layout through ToolbarPaddingListener. That step also
 * records the list's bottom padding as bottomInset, and onStateChanged later adds the new state
 * value to it. The background slides in after the base start animation and fades out before the
 * base teardown.
 */
package dralalio.launcher.purchase.ui

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.WindowInsets
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.RecyclerView
import app.purchase.PurchaseAdapter
import app.purchase.PurchaseAdapter.BulletPointItem as BulletPoint
import app.purchase.PurchaseAdapter.Category as BulletType
import app.purchase.PurchaseAdapter.ButtonItem as Button
import app.purchase.PurchaseAdapter.HeadlineItem as Headline
import app.purchase.PurchaseAdapter.PromotionItem as Promotion
import app.purchase.PurchaseAdapter.PurchaseItem
import app.purchase.SheetHost
import app.purchase.applyInsetsWithPadding
import app.purchase.awaitAnimator
import app.purchase.concatStrings
import dralalio.launcher.R
import dralalio.launcher.ui.MotionLayoutRubberBandChild
import dralalio.launcher.ui.RubberBandLayout
import dralalio.launcher.util.ActivityAnimations
import dralalio.launcher.util.UrlOpener

class ProLockedBackground(sheetHost: SheetHost) :
    ItemData(sheetHost, R.layout.purchase_activity_locked) {
    /**
     * The list's bottom padding, captured when the toolbar padding is applied; until then it is 0,
     * so onStateChanged pads from 0.
     */
    private var bottomInset = 0

    private val billing = sheetHost.viewModel

    private val skuState = billing.skuState

    val context = sheetHost.appComponent.context

    private val recyclerView = backgroundView.findViewById<RecyclerView>(R.id.recycler_view)

    init {
        backgroundView.alpha = 0f

        val items = mutableListOf<PurchaseItem>()
        // Running id for the items: each item takes the next value, so ids are unique and follow
        // list order.
        var placeholder = 0
        // A trial offer takes precedence over the welcome offer; if there is no trial and the SKUs
        // are not loaded, no promotion is added and the first remaining item gets id 0.
        if (billing.entitlements.hasTrial() && skuState.isTrialAvailable) {
            items += Promotion(
                placeholder++,
                concatStrings(
                    activity,
                    R.string.concatenation_dot,
                    R.string.purchase_special_offer,
                    R.string.sub_button_free_two_months_long
                ),
                skuState.monthlyDetails.sortOrder
            )
        } else if (skuState.isSkusLoaded) {
            items += Promotion(
                placeholder++,
                context.getString(R.string.purchase_pro_welcome_offer_message),
                skuState.yearlyDetails.sortOrder
            )
        }

        // Optional info bullet, placed before the fixed benefit bullets.
        if (billing.isPriceIncreaseNoticeShown) {
            items += BulletPoint(
                placeholder++,
                context.getString(R.string.purchase_price_increase_after_early_access),
                BulletType.INFO
            )
        }

        items += BulletPoint(
            placeholder++,
            context.getString(R.string.purchase_pro_benefit_calendar_and_weather),
            BulletType.BENEFIT
        )
        items += BulletPoint(
            placeholder++,
            context.getString(R.string.purchase_pro_benefit_advanced_customization),
            BulletType.BENEFIT
        )
        items += BulletPoint(
            placeholder++,
            context.getString(R.string.purchase_pro_benefit_new_pro_features),
            BulletType.BENEFIT
        )
        items += BulletPoint(
            placeholder++,
            context.getString(R.string.purchase_pro_benefit_support_development),
            BulletType.BENEFIT
        )

        // The headline separates the benefits from the upcoming-feature bullets marked WIP.
        items += Headline(placeholder++, context.getString(R.string.purchase_pro_upcoming_title))
        items += BulletPoint(
            placeholder++,
            context.getString(R.string.purchase_pro_upcoming_less_distractions),
            BulletType.WIP
        )
        items += BulletPoint(
            placeholder++,
            context.getString(R.string.purchase_pro_upcoming_widgets),
            BulletType.WIP
        )
        items += BulletPoint(
            placeholder++,
            context.getString(R.string.purchase_pro_upcoming_categories),
            BulletType.WIP
        )

        // Last section: each button runs its lambda on click, which opens a web page through
        // UrlOpener.
        items += Headline(placeholder++, context.getString(R.string.button_learn_more))
        items += Button(
            placeholder++,
            context.getString(R.string.purchase_pro_button_all_features)
        ) { UrlOpener.open(context, "https://help.app.example/article/40-pro-features") }
        items += Button(
            placeholder++,
            context.getString(R.string.purchase_pro_button_announcement)
        ) { UrlOpener.open(context, "https://blog.app.example/announcing-pro") }
        val adapter = PurchaseAdapter(sheetHost.appComponent)
        adapter.submitList(items)

        recyclerView.adapter = adapter

        // Shift the list below the toolbar and clip it at half the toolbar height
        if (!recyclerView.isLaidOut || recyclerView.isLayoutRequested) {
            // Before layout the toolbar height and list width are not final, so the work waits for
            // the next layout; the listener removes itself after its first call.
            recyclerView.addOnLayoutChangeListener(ToolbarPaddingListener(recyclerView, this))
        } else {
            // Same steps as ToolbarPaddingListener, run right away because the list already has
            // valid sizes.
            setBottomInset(recyclerView.paddingBottom)
            val toolbarBg = backgroundView.findViewById<View>(R.id.toolbar_background)
            // Drawing above half the toolbar height is clipped. For example, a 112 px toolbar
            // gives a clip top of 56. Int.MAX_VALUE leaves no lower bound.
            recyclerView.clipBounds = Rect(0, (toolbarBg.height / 2f).toInt(), recyclerView.width, Int.MAX_VALUE)
            // Adds the toolbar height to the existing top padding, for example 16 + 112 = 128.
            // Each path runs this once, so the height is never added twice.
            recyclerView.setPadding(
                recyclerView.paddingLeft,
                recyclerView.paddingTop + toolbarBg.height,
                recyclerView.paddingRight,
                recyclerView.paddingBottom
            )
            // Moves the first item into view under the new top padding.
            recyclerView.scrollToPosition(0)
        }
        val motionLayout = backgroundView.findViewById<MotionLayoutRubberBandChild>(R.id.motion_layout)
        // The motion layout's top padding follows the system window top inset.
        motionLayout.applyInsetsWithPadding(TopInsetPadder)
        motionLayout.rubberBandLayout = backgroundView.findViewById<RubberBandLayout>(R.id.rubber_band_layout)
    }

    /**
     * Only the bottom padding changes: bottomInset plus newState. For example, 24 + 300 gives 324.
     */
    override fun onStateChanged(newState: Int) {
        recyclerView.setPadding(
            recyclerView.paddingLeft,
            recyclerView.paddingTop,
            recyclerView.paddingRight,
            newState + bottomInset
        )
    }

    /**
     * The fade finishes before the base class tears the view down.
     */
    override suspend fun destroyAndWaitForAnimation() {
        awaitAnimator(ActivityAnimations.fadeOut(backgroundView))
        super.destroyAndWaitForAnimation()
    }

    /**
     * The base start runs first, then the slide-in is awaited.
     */
    override suspend fun startAnimation() {
        super.startAnimation()
        awaitAnimator(ActivityAnimations.slideIn(backgroundView))
    }

    fun setBottomInset(bottomInset: Int) {
        this.bottomInset = bottomInset
    }

    /**
     * Sets only the top padding from the inset; the padding and margin rects it receives are not
     * used.
     */
    object TopInsetPadder : (View, WindowInsets, Rect, Rect) -> Unit {
        override fun invoke(view: View, insets: WindowInsets, padding: Rect, margin: Rect) {
            view.updatePadding(top = insets.systemWindowInsetTop)
        }
    }

    /**
     * One-shot layout listener that does the deferred toolbar padding and clipping for its owner.
     */
    class ToolbarPaddingListener(
        private val recyclerView: RecyclerView,
        private val owner: ProLockedBackground
    ) : View.OnLayoutChangeListener {
        override fun onLayoutChange(
            v: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            // Removed first, so later layout passes do not add the toolbar height to the top
            // padding again.
            v.removeOnLayoutChangeListener(this)
            owner.setBottomInset(recyclerView.paddingBottom)
            val toolbarBg = owner.backgroundView.findViewById<View>(R.id.toolbar_background)
            recyclerView.clipBounds = Rect(0, (toolbarBg.height / 2f).toInt(), recyclerView.width, Int.MAX_VALUE)
            recyclerView.setPadding(
                recyclerView.paddingLeft,
                recyclerView.paddingTop + toolbarBg.height,
                recyclerView.paddingRight,
                recyclerView.paddingBottom
            )
            recyclerView.scrollToPosition(0)
        }
    }
}

/**
 * Short alias for openUrl, used by the button lambdas.
 */
private fun UrlOpener.open(context: Context, url: String) = openUrl(context, url)

/**
 * Short alias for fadeOutAnimator, used when the screen is destroyed.
 */
private fun ActivityAnimations.fadeOut(view: View) = fadeOutAnimator(view)

/** The background rises from a quarter of its height below into place. */
private fun ActivityAnimations.slideIn(view: View) = view.apply { translationY = height / 4f }.animate().translationY(0f)
