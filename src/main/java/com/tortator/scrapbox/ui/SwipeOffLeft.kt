package com.tortator.scrapbox.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/**
 * Slides the horizontal offset to -1400 over 170 ms and reports NEXT only after that suspending
 * animation finishes.
 */
internal suspend fun swipeOffLeft(
    offsetX: Animatable<Float, AnimationVector1D>,
    onAction: (ReviewAction) -> Unit
) {
    offsetX.animateTo(-1400f, tween(170))
    onAction(ReviewAction.NEXT)
}
