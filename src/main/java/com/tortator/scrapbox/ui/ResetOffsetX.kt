/*
 * Suspends while the horizontal offset animates back to zero over a 170 ms tween.
 */
package com.tortator.scrapbox.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun resetOffsetX(offsetX: Animatable<Float, AnimationVector1D>) {
    offsetX.animateTo(0f, tween(170))
}
