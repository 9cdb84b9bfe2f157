package com.tortator.scrapbox.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** Animate the horizontal offset back to rest. */
suspend fun cancelSettleX(offsetX: Animatable<Float, AnimationVector1D>) {
    // Same 170 ms tween as releaseSettleY, so release and cancel settle alike.
    offsetX.animateTo(0f, tween(170))
}
