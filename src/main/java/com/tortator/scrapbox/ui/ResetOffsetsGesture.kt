package com.tortator.scrapbox.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Closure passed as a lambda: animate both offsets back to rest. */
class ResetOffsetsGesture(
    private val scope: CoroutineScope,
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val offsetY: Animatable<Float, AnimationVector1D>,
) : () -> Unit {
    override fun invoke() {
        // invoke returns immediately; the animation runs in scope and stops if that scope is
        // cancelled.
        scope.launch { cancelSettleBoth(offsetX, offsetY) }
    }
}
