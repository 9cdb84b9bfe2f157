package com.tortator.scrapbox.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** Animate the vertical offset back to rest. */
suspend fun cancelSettleY(offsetY: Animatable<Float, AnimationVector1D>) {
    // Suspends until offsetY reaches 0 unless another animation on it takes over.
    offsetY.animateTo(0f, tween(170))
}
