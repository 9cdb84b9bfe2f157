package com.tortator.scrapbox.ui

import androidx.compose.ui.geometry.Offset
import kotlin.jvm.internal.Ref

/**
 * Gesture-start handler that zeroes the shared Ref accumulators and axis marker, so no earlier
 * gesture carries over, then calls onEngage.
 */
internal class ReviewCardGestureStart(
    private val accX: Ref.FloatRef,
    private val accY: Ref.FloatRef,
    private val axis: Ref.IntRef,
    private val onEngage: () -> Unit
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        accX.element = 0f
        accY.element = 0f
        axis.element = 0
        onEngage()
    }
}
