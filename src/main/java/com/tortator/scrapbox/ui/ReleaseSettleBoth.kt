package com.tortator.scrapbox.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The release crossed no threshold: animate both offsets back to rest in parallel. */
suspend fun CoroutineScope.releaseSettleBoth(
    offsetX: Animatable<Float, AnimationVector1D>,
    offsetY: Animatable<Float, AnimationVector1D>,
) {
    // Returns without waiting; both tweens run as children of the receiver scope and overlap.
    launch { resetOffsetX(offsetX) }
    launch { releaseSettleY(offsetY) }
}
