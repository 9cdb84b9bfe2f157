package com.tortator.scrapbox.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Offset

/** Move the horizontal offset by the drag delta without animating. */
suspend fun dragSnap(offsetX: Animatable<Float, AnimationVector1D>, amount: Offset) {
    // snapTo stops any running animation on offsetX; amount.y is ignored here.
    offsetX.snapTo(offsetX.value + amount.x)
}
