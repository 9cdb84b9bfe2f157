package com.tortator.scrapbox.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/**
 * Animates the vertical offset to 1400 over 190 ms, and reports DELETE only after that suspending
 * animation completes.
 */
internal suspend fun runDeleteGesture(
    offsetY: Animatable<Float, AnimationVector1D>,
    onAction: (ReviewAction) -> Unit
) {
    offsetY.animateTo(1400f, tween(190))
    onAction(ReviewAction.DELETE)
}
