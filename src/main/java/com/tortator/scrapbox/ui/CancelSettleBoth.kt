/*
 * Moves both offsets back to zero at once by launching one child coroutine per axis in the
 * receiver scope.
 */
package com.tortator.scrapbox.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Animate both offsets back to rest in parallel. */
suspend fun CoroutineScope.cancelSettleBoth(
    offsetX: Animatable<Float, AnimationVector1D>,
    offsetY: Animatable<Float, AnimationVector1D>,
) {
    // Each launch returns at once, so the function does not wait for either animation.
    launch { cancelSettleX(offsetX) }
    launch { cancelSettleY(offsetY) }
}
