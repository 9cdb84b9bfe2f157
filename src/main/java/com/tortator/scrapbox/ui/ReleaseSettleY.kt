package com.tortator.scrapbox.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** Animate the vertical offset back to rest. */
suspend fun releaseSettleY(offsetY: Animatable<Float, AnimationVector1D>) {
    // Suspends for the 170 ms tween; a newer animateTo on offsetY cancels this one.
    offsetY.animateTo(0f, tween(170))
}
