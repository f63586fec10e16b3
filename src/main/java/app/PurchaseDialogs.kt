/*
 * Sets up an update prompt dialog and plays Lottie animations inside dialog views, plus two
 * visibility predicates. Both animation helpers wait 600 ms, look up R.id.animation_view in the
 * given view, then load and play a raw animation. animateFont also tints every layer with the
 * theme's onBackgroundColor through ColorFilterProvider.
 */
package app

import android.graphics.ColorFilter
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.dialog.ChoiceItem
import dralalio.launcher.dialog.ConfirmationDialog.Builder
import dralalio.launcher.util.BuildInfo
import dralalio.launcher.util.ThemeColors
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.SimpleColorFilter
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.LottieFrameInfo
import com.airbnb.lottie.value.LottieValueCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object PurchaseDialogs {

    object UpdatePromptAction {

        fun Builder.configureDialog() {
            setMessageRes(R.string.update_prompt_title)

            // The positive button only dismisses the ChoiceItem it is given.
            setButtonResources(R.string.update_prompt_positive,
                positive = DismissDialogAction::onDismissClick)

            setCancelable()
        }

        private object DismissDialogAction {
            fun onDismissClick(item: ChoiceItem, view: View) {
                item.dismiss()
            }
        }

    }

    suspend fun CoroutineScope.animateFont(
        item: ChoiceItem,
        view: View) {
        // Suspends this coroutine for 600 ms before the view is touched, so the animation starts
        // after that pause.
        delay(600)

        val animationView: LottieAnimationView = view.findViewById(R.id.animation_view)
        // The tint comes from the item's context theme, so it follows the active theme.
        val colorValue = ThemeColors.resolveThemeColor(item.context,
            R.attr.onBackgroundColor)
        val colorFilter = SimpleColorFilter(colorValue)
        val callback = ColorFilterProvider(colorFilter)
        // Tint every layer of the animation
        animationView.addValueCallback(KeyPath("**"),
            LottieProperty.COLOR_FILTER,
            callback)
        animationView.setAnimation(R.raw.new_font_animation)
        animationView.playAnimation()
    }

    object NewYearAnimationLauncher {
        fun ChoiceItem.launchAnimation(
            view: View) {
            // The pause and playback run in a launched coroutine, so this call returns without
            // waiting the 600 ms.
            launch {
                delay(600)

                val animationView: LottieAnimationView = view.findViewById(R.id.animation_view)
                animationView.setAnimation(R.raw.new_year_animation)
                animationView.playAnimation()
            }
        }
    }

    private class ColorFilterProvider(
        private val colorFilter: SimpleColorFilter,
    ) : LottieValueCallback<ColorFilter>() {
        /**
         * Ignores the frame and returns the same filter each time, so the tint stays constant for
         * the whole animation.
         */
        override fun getValue(
            frame: LottieFrameInfo<ColorFilter>,
        ): ColorFilter =
            colorFilter
    }

    object TrueItemFilter {
        /**
         * Ignores the component and always reports it as visible.
         */
        fun isItemVisible(component: LauncherComponent): Boolean = true
    }

    object ItemFilter {
        /**
         * Ignores the component; visibility depends only on BuildInfo.isAtLeastOreo.
         */
        fun isItemVisible(component: LauncherComponent): Boolean = BuildInfo.isAtLeastOreo
    }

}
