/*
 * Plays a star gesture in order: a small upward nudge, a confirmation flag and haptic, a pause,
 * then a move to -1400 before reporting STAR.
 */
package com.tortator.scrapbox.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.tortator.scrapbox.data.ReviewEntry
import kotlinx.coroutines.delay

internal suspend fun runStarGesture(
    entry: ReviewEntry,
    offsetY: Animatable<Float, AnimationVector1D>,
    thresholdY: Float,
    haptics: HapticFeedback,
    onAction: (ReviewAction) -> Unit,
    confirmingStar: MutableState<Boolean>
) {
    // Read before onAction runs, so it reflects whether the entry was unstarred when the gesture
    // began.
    val firstStar = !entry.starred
    // A threshold of 200 gives a nudge to -30 over 90 ms.
    offsetY.animateTo(-thresholdY * 0.15f, tween(90))
    confirmingStar.value = true
    // Newly starred entries get a stronger haptic and a longer confirmation pause.
    haptics.performHapticFeedback(if (firstStar) HapticFeedbackType.LongPress else HapticFeedbackType.TextHandleMove)
    delay(if (firstStar) 420L else 280L)
    offsetY.animateTo(-1400f, tween(190))
    onAction(ReviewAction.STAR)
}
