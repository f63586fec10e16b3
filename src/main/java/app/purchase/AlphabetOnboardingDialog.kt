/*
 * Inflates an onboarding layout, pads it for the system insets, and adds scrims only on light
 * wallpapers. It then runs one coroutine that fades the container in, waits 200 ms, plays the
 * right handle's animation and then the left one's, and dismisses. onStart fades the container out
 * and removes it from the host's dialog root before calling the superclass.
 */
package app.purchase

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import dralalio.launcher.R
import dralalio.launcher.dialog.DialogFactory
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.InflatedDialog
import dralalio.launcher.ui.InsetDrawables
import dralalio.launcher.util.ActivityAnimations
import dralalio.launcher.util.awaitAnimator
import util.installInsets
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AlphabetOnboardingDialog(
    host: DialogHost,
    factory: DialogFactory,
) : InflatedDialog<DialogFactory>(host, factory), OnGlobalLayoutListener {
    override val layoutId: Int
        get() = R.layout.dialog_alphabet_onboarding

    /**
     * Inflated while the object is being built, and declared before the init block, so it is ready
     * when init looks up views in it.
     */
    val container: ViewGroup = inflateView()

    init {
        container.installInsets { _, insets, padding, _ ->
            val box = container.findViewById<View>(R.id.system_window_box)

            // The top and bottom padding add the system insets to the view's own padding.
            box.updatePadding(
                top = insets.systemWindowInsetTop + padding.top,
                bottom = insets.systemWindowInsetBottom + padding.bottom
            )
        }

        val scrimViewLeft = container.findViewById<View>(R.id.scrim_view_left)
        val scrimViewRight = container.findViewById<View>(R.id.scrim_view_right)

        val isOnWallpaperDark = dialogUi.theme.resolveBoolean(R.attr.isOnWallpaperDark)
        // Scrims are only drawn on light wallpapers
        if (!isOnWallpaperDark) {
            val scrimColor = context.resolveColor(R.color.scrim_intense)
            // Both scrims use the same color and differ only in the last argument.
            scrimViewLeft.background = InsetDrawables.insetDrawable(scrimColor, 8, 3)
            scrimViewRight.background = InsetDrawables.insetDrawable(scrimColor, 8, 5)
        }

        container.viewTreeObserver.addOnGlobalLayoutListener(EmptyLayoutListener)
        // Starts fully transparent. The fade awaited in the coroutine below is the first step to
        // run.
        container.alpha = 0f

        val handleLeft = container.findViewById<View>(R.id.handle_left)
        val handleRight = container.findViewById<View>(R.id.handle_right)

        // Handles stay hidden until their animation starts
        handleLeft.isInvisible = true
        handleRight.isInvisible = true

        // Each awaitAnimator suspends until its animation ends. The right handle therefore
        // finishes both phases before the left handle appears, and dismiss runs only after both
        // are done.
        launch {
            val containerFade = ActivityAnimations.delayedFadeAnimator(container)
            containerFade.awaitAnimator()

            delay(200)

            handleRight.isVisible = true
            animateHandle(handleRight)

            handleLeft.isVisible = true
            animateHandle(handleLeft)

            dismiss()
        }
    }

    /**
     * The handle grows from 0 to full size over 300 ms, pivoting on its top-center point, then
     * shrinks back over 250 ms with the pivot on its bottom edge. A 48 px wide handle, for
     * example, pivots at x = 24.
     */
    private suspend fun animateHandle(handle: View) {
        handle.scaleX = 0f
        handle.scaleY = 0f
        handle.pivotX = handle.width / 2f
        handle.pivotY = 0f

        handle.animate()
            .scaleX(1f).scaleY(1f).setInterpolator(ActivityAnimations.easeOutInterpolator())
            .setDuration(300)
            .awaitAnimator()

        // The pivot moves only after the first animation ends, so the view does not jump partway
        // through growing.
        handle.pivotY = handle.height.toFloat()

        handle.animate()
            .scaleX(0f).scaleY(0f).setDuration(250).setInterpolator(ActivityAnimations.easeInInterpolator())
            .awaitAnimator()
    }

    override fun onStart() {
        // Removal from dialogRoot and the teardown wait until the fade-out finishes, because the
        // teardown cancels this presenter's coroutines.
        launch {
            ActivityAnimations.fadeOutAnimator(container).awaitAnimator()
            host.dialogRoot.removeView(container)
            super.onStart()
        }
    }

    override fun onGlobalLayout() {}

    override fun onDismiss() {}

    /**
     * A no-op listener, separate from the dialog's own onGlobalLayout, which is also empty.
     */
    private object EmptyLayoutListener : OnGlobalLayoutListener {
        override fun onGlobalLayout() {}
    }
}
