/*
 * Drag callback for a review card that locks each gesture to one axis once it passes a slop
 * distance, then moves the card along that axis only. The accumulated deltas and the axis live in
 * Ref cells the caller owns, so they persist across calls, and resetting them between gestures is
 * up to that owner. Horizontal drags shift offsetX. Vertical drags shift offsetY and arm or disarm
 * delete around thresholdY, with a haptic tick on arming.
 */
package com.tortator.scrapbox.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.hypot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ReviewCardDragHandler(
    private val accX: Ref.FloatRef,
    private val accY: Ref.FloatRef,
    private val axis: Ref.IntRef,
    private val lockSlop: Float,
    private val scope: CoroutineScope,
    private val thresholdY: Float,
    private val haptics: HapticFeedback,
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val deleteArmed: MutableState<Boolean>,
    private val offsetY: Animatable<Float, AnimationVector1D>,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(
        change: PointerInputChange,
        amount: Offset,
    ) {
        // Consuming the change keeps other pointer handlers from acting on the same movement.
        change.consume()
        accX.element += amount.x
        accY.element += amount.y
        // axis: 0 = not locked yet, 1 = horizontal, 2 = vertical
        if (axis.element == 0 && hypot(accX.element, accY.element) > lockSlop) {
            // Example: with lockSlop 8, accX 6 and accY -10 give hypot about 11.7, which is over
            // 8; since 6 is less than 10 the axis locks vertical, and a tie also goes vertical.
            axis.element =
                if (abs(accX.element) > abs(accY.element)) 1 else 2
        }
        when (axis.element) {
            1 -> {
                // snapTo suspends, so each delta is launched and added to the offset's current
                // value.
                scope.launch { offsetX.snapTo(offsetX.value + amount.x) }
            }

            2 -> {
                // Arming only on the false-to-true transition makes the haptic fire once per
                // crossing rather than on every move past the threshold.
                if (accY.element >= thresholdY && !deleteArmed.value) {
                    deleteArmed.value = true
                    haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                } else if (accY.element < thresholdY) {
                    deleteArmed.value = false
                }
                scope.launch { offsetY.snapTo(offsetY.value + amount.y) }
            }
        }
    }
}
