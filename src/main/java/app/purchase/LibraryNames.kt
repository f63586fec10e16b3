package app.purchase

import android.view.View
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation

/** The view's spring for [property], kept on the view (see getOrCreateSpring). */
fun View.createSpring(property: DynamicAnimation.ViewProperty): SpringAnimation = getOrCreateSpring(property)
