/*
 * Classifies a finished drag by its locked axis and how far the offsets travelled, then launches
 * one follow-up in the given scope: swipe left, swipe right, star, delete, or a settle back to
 * rest. It reads the Animatable values when invoked, so it must run after the drag has updated
 * them.
 */
package com.tortator.scrapbox.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.tortator.scrapbox.data.ReviewEntry
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Decide what one release event did and fire the matching action. */
internal class ReleaseGesture(
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val offsetY: Animatable<Float, AnimationVector1D>,
    private val axis: Ref.IntRef,
    private val thresholdX: Float,
    private val scope: CoroutineScope,
    private val canPrev: Boolean,
    private val thresholdY: Float,
    private val onAction: (ReviewAction) -> Unit,
    private val entry: ReviewEntry,
    private val haptics: HapticFeedback,
    private val confirmingStar: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val x = offsetX.value
        val y = offsetY.value
        // axis 1 is the horizontal drag, axis 2 the vertical one
        when {
            // Thresholds are inclusive: with thresholdX 100, x = -100 swipes left, while x = -99
            // falls through to the settle branch.
            axis.element == 1 && x <= -thresholdX -> scope.launch {
                swipeOffLeft(offsetX, onAction)
            }
            // If canPrev is false, a right swipe past the threshold also settles back.
            axis.element == 1 && x >= thresholdX && canPrev -> scope.launch {
                swipeOffRight(offsetX, onAction)
            }
            axis.element == 2 && y <= -thresholdY -> scope.launch {
                runStarGesture(entry, offsetY, thresholdY, haptics, onAction, confirmingStar)
            }
            axis.element == 2 && y >= thresholdY -> scope.launch {
                runDeleteGesture(offsetY, onAction)
            }
            else -> scope.launch { releaseSettleBoth(offsetX, offsetY) }
        }
    }
}
