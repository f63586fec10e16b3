/*
 * Shows a bottom sheet inside the activity's root container: it slides up on a spring once laid
 * out and slides back down before it is removed. Construction attaches the view invisibly and
 * registers a one-shot global layout listener. The first layout pass starts animateIn and reports
 * the measured sheet height to the host. animateIn can also keep a highlighted button's elevation
 * oscillating. destroyAndWaitForAnimation reverses the slide, cancels that oscillation and removes
 * the view.
 */
package app.purchase

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import android.graphics.Rect
import android.view.WindowInsets
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.FloatPropertyCompat
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import androidx.lifecycle.lifecycleScope
import dralalio.launcher.R
import dralalio.launcher.util.LauncherUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

abstract class PurchaseSheet(
    private val host: SheetHost,
    layoutRes: Int = R.layout.purchase_sheet_status
) : ViewTreeObserver.OnGlobalLayoutListener, ScrollPreferences.ViewCallback {

    /**
     * Stays null unless animateIn starts the elevation spring, so animateOut cancels it only when
     * it exists.
     */
    private var highlightAnimator: SpringAnimation? = null

    /**
     * Null means no button gets elevation treatment; subclasses override this to choose one.
     */
    protected open val highlightedButton: TextView? = null

    protected val activity = host.activity
    protected val viewModel = host.viewModel
    protected val state = viewModel.billingManager

    private val container = activity.rootContainer
    /**
     * Inflated with attachToRoot false so the container supplies layout params; init adds it
     * explicitly.
     */
    protected val sheetView = activity.layoutInflater.inflate(layoutRes, container, false) as ViewGroup

    protected val headerText = sheetView.findViewById<TextView>(R.id.header_text_view)
    protected val primaryButton = sheetView.findViewById<TextView>(R.id.button_primary)
    protected val secondaryButton = sheetView.findViewById<TextView>(R.id.button_secondary)

    protected val progressText: TextView by LauncherUtil.lazyUnsafe {
        sheetView.findViewById<TextView>(R.id.progress_text)
    }
    protected val progressCircle: View by LauncherUtil.lazyUnsafe {
        sheetView.findViewById<View>(R.id.progress_circle)
    }

    /**
     * One spring on the Y property serves both the slide in and the slide out, retargeted through
     * setEndValue.
     */
    private val sheetAnimator = SpringAnimation(sheetView, DynamicAnimation.Y).apply {
        applyDampedSpring(150f)
    }

    init {
        container.addView(sheetView)
        // Kept hidden until animateIn has moved it below the container, so it never appears at its
        // laid-out position.
        sheetView.visibility = View.INVISIBLE
        // Waiting for layout guarantees sheetView.height is measured before the animation and
        // host.setSheetHeight use it.
        sheetView.viewTreeObserver.addOnGlobalLayoutListener(this)

        // keep the sheet's initial bottom padding above the system window inset
        sheetView.addInsetsCallback { view, insets, padding, _ ->
            val bottomPadding = padding.bottom + insets.systemWindowInsetBottom
            // Recomputed from the captured padding each time rather than the current one, so
            // repeated insets don't stack: 16 plus an inset of 48 gives 64 every time.
            view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, bottomPadding)
        }
    }

    /** Layout metrics changed: the sheet keeps its own insets padding. */
    override fun onLayoutChanged(sv: ScrollPreferences) {}

    /**
     * Nothing in this class calls it.
     */
    abstract fun bindContent()

    override fun onGlobalLayout() {
        // Unregistering first makes the slide and height report run once, not on every later
        // layout pass.
        sheetView.viewTreeObserver.removeOnGlobalLayoutListener(this)

        animateIn()
        host.setSheetHeight(sheetView.height)
    }

    private fun animateIn() {
        activity.lifecycleScope.launch {
            val elevatedButton = highlightedButton
            val animateElevation = viewModel.isPurchaseButtonElevationAnimated

            // start flat when the elevation is animated later on
            elevatedButton?.elevation =
                if (animateElevation) 0f
                else ResourceUtils.dimension(activity, R.dimen.elevation_purchase_button_highlighted)

            // slide the sheet up from below the container's bottom edge
            sheetView.y = container.height.toFloat()
            sheetView.visibility = View.VISIBLE
            // With a container height of 2000 and a sheet height of 600, the sheet travels from y
            // 2000 to y 1400, ending flush with the bottom.
            sheetAnimator.setEndValue((container.height - sheetView.height).toFloat())

            sheetAnimator.awaitSpringEndCompat()

            delay(400)

            if (elevatedButton != null && animateElevation) {
                // undamped spring keeps the button's elevation pulsing until cancelled
                highlightAnimator = SpringAnimation(elevatedButton, ViewProperties.ELEVATION, 0f).apply {
                    setSpring(SpringForce(0f).apply {
                        setStiffness(5f)
                        setDampingRatio(0f)
                    })
                    // Scaling by density keeps the kick similar across screens: density 2 gives 10
                    // pixels per second.
                    setStartVelocity(ResourceUtils.density(activity) * 5f)
                    // This extension calls animateToFinalPosition, which also starts the spring.
                    setEndValue(activity.resources.getDimension(R.dimen.elevation_purchase_button_highlighted))
                }
            }
        }
    }

    companion object

    /** Spring-animated view properties that androidx lacks. */
    private object ViewProperties {
        /**
         * Lets SpringAnimation read and write View.elevation like any other float property.
         */
        val ELEVATION = object : FloatPropertyCompat<View>("elevation") {
            override fun getValue(view: View) = view.elevation
            override fun setValue(view: View, value: Float) {
                view.elevation = value
            }
        }
    }

    /**
     * animateToFinalPosition retargets a running spring instead of restarting it, so animateOut
     * can reverse a slide still in progress.
     */
    private fun SpringAnimation.setEndValue(value: Float) = animateToFinalPosition(value)

    private suspend fun SpringAnimation.awaitSpringEndCompat() = awaitSettle()

    private suspend fun SpringAnimation.awaitSpringDoneCompat() = awaitEnd()

    private fun View.addInsetsCallback(action: (View, WindowInsets, Rect, Rect) -> Unit) = applyInsetsWithPadding(action)

    private fun <T> LauncherUtil.lazyUnsafe(initializer: () -> T) = createLazy(initializer)

    private fun ResourceUtils.dimension(context: Context, id: Int) = getDimension(context, id)

    private fun ResourceUtils.density(context: Context) = context.resources.displayMetrics.density

    private fun animateOut() {
        // Ending at the container height puts the sheet's top edge at the bottom, fully out of
        // view.
        sheetAnimator.setEndValue(container.height.toFloat())
        highlightAnimator?.cancel()
    }

    suspend fun destroyAndWaitForAnimation() {
        animateOut()
        sheetAnimator.awaitSpringDoneCompat()
        // Removal waits for the spring so the slide out stays visible; the sheet cannot be shown
        // again afterwards.
        container.removeView(sheetView)
    }
}
