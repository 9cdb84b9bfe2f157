/*
 * Draws one review entry as a draggable card with four swipe hints and a star confirmation
 * overlay. Drag state lives in two Animatables keyed on the entry, plus plain refs for axis
 * locking that the start, drag, release and cancel handlers share; the card's offset, tilt, fade
 * and hint alphas are all derived from the offsets on each recomposition. The release handler is
 * the one given the thresholds, canPrev, onAction and confirmingStar, while screen readers get the
 * same four actions through semantics. Tapping the text expands it, which removes the swipe
 * gestures until it collapses.
 */
package com.tortator.scrapbox.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortator.scrapbox.R
import com.tortator.scrapbox.data.ReviewEntry
import com.tortator.scrapbox.util.TimeFormat
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/** One card plus its four directional gestures. */
@Composable
internal fun ReviewCard(
    entry: ReviewEntry,
    remaining: Int,
    loaded: Int,
    showSeconds: Boolean,
    canPrev: Boolean,
    onEngage: () -> Unit,
    onAction: (ReviewAction) -> Unit,
) {
    // Used to turn the dp thresholds below into pixels.
    val density = LocalDensity.current
    // Handed to the drag, release and cancel handlers; detectDragGestures callbacks are not
    // suspending, so offset animations go through this scope.
    val scope = rememberCoroutineScope()
    // Keyed on the entry id so a fresh card never inherits a dragged offset.
    val offsetX = remember(entry.id) { Animatable(0f) }
    val offsetY = remember(entry.id) { Animatable(0f) }
    // Full-text expansion; tapping the text toggles it.
    val expandedState = remember(entry.id) { mutableStateOf(false) }
    // Read by delegate for the layout, while expandedState itself goes to the toggle and collapse
    // handlers.
    val expanded by expandedState
    // Shows the star confirmation overlay.
    val confirmingStar = remember(entry.id) { mutableStateOf(false) }
    // Whether a downward drag currently sits past the delete threshold.
    val deleteArmed = remember(entry.id) { mutableStateOf(false) }
    // Passed to the drag and release handlers for feedback during a swipe.
    val haptics = LocalHapticFeedback.current
    // Thresholds are set in dp and converted to px, because the offsets and drag amounts are in
    // px.
    val thresholdX = with(density) { 96.dp.toPx() }
    // Worked: at density 3, 72dp is 216px vertically against 288px for the 96dp horizontal
    // threshold, so a vertical swipe needs less travel.
    val thresholdY = with(density) { 72.dp.toPx() }
    // Worked: 12dp at density 3 is 36px of travel before the axis locks.
    val lockSlop = with(density) { 12.dp.toPx() }

    // The label flips between star and unstar with the current state. The same text feeds the top
    // hint and the accessibility action.
    val starLabel = stringResource(if (entry.starred) R.string.review_action_unstar else R.string.review_action_star)
    // The skip, back and delete labels serve both the side hints and the accessibility actions.
    val skipLabel = stringResource(R.string.review_action_skip)
    val prevLabel = stringResource(R.string.review_action_prev)
    val deleteLabel = stringResource(R.string.action_delete)

    // Reading the Animatable values here makes the card recompose on every drag frame, which keeps
    // the hint alphas and the fade in step with the finger.
    val dx = offsetX.value
    val dy = offsetY.value
    // Worst-axis progress toward a threshold, clamped to 0..1. For example, at density 2
    // thresholdX is 192px, so dx = -96, dy = 0 gives 0.5, and the card alpha becomes 1 - 0.15 *
    // 0.5 = 0.925.
    val progress = max(abs(dx) / thresholdX, abs(dy) / thresholdY).coerceIn(0f, 1f)

    val gesture = if (expanded) {
        // While expanded the card is for reading: no swipe actions.
        Modifier
    } else {
        // Keyed on canPrev as well as the entry, so the gesture block restarts with the current
        // canPrev and onDragEnd never acts on a stale value.
        Modifier.pointerInput(entry.id, canPrev) {
            // Travel before the axis locks, and the locked axis
            // (0 = none yet, 1 = horizontal, 2 = vertical).
            val accX = Ref.FloatRef()
            // Plain Ref holders, not Compose state: the handlers change them during a drag without
            // causing recomposition, and fresh ones are made whenever the pointerInput block
            // restarts.
            val accY = Ref.FloatRef()
            // Shared by the start, drag and release handlers, so all three see one axis value for
            // the current drag.
            val axis = Ref.IntRef()
            // The four handler objects share the refs, the Animatables and scope; onDragEnd is the
            // only one given canPrev, onAction and confirmingStar.
            detectDragGestures(
                onDragStart = ReviewCardGestureStart(accX, accY, axis, onEngage),
                onDragEnd = ReleaseGesture(offsetX, offsetY, axis, thresholdX, scope, canPrev, thresholdY, onAction, entry, haptics, confirmingStar),
                onDragCancel = ResetOffsetsGesture(scope, offsetX, offsetY),
                onDrag = ReviewCardDragHandler(accX, accY, axis, lockSlop, scope, thresholdY, haptics, offsetX, deleteArmed, offsetY),
            )
        }
    }

    // The hints are drawn after the card, so they sit above it; at rest every hint's alpha is 0.
    Box(modifier = Modifier.fillMaxSize()) {
        // Offsets are read inside the offset and graphicsLayer lambdas, and the gesture comes
        // after offset, so the touch area moves with the card. Worked tilt: with thresholdX 192px,
        // dx = 96 gives 2 degrees, and dx = 384 gives 8, clamped to 4. Alpha bottoms out at 0.85
        // when progress reaches 1.
        Card(
            modifier = Modifier
                .fillMaxSize()
                .offset { IntOffset(offsetX.value.roundToInt(), offsetY.value.roundToInt()) }
                // Slight tilt in the swipe direction.
                .graphicsLayer { rotationZ = (offsetX.value / thresholdX * 4f).coerceIn(-4f, 4f) }
                .alpha(1f - 0.15f * progress)
                .then(gesture)
                // Expose the swipe actions to screen readers / switch access: the
                // gestures themselves are invisible to them.
                .semantics {
                    // These actions call onAction directly, bypassing the axis lock and the
                    // thresholds.
                    customActions = listOf(
                        CustomAccessibilityAction(starLabel, ReviewCardStarAction(onAction)),
                        CustomAccessibilityAction(skipLabel, ReviewCardNextAction(onAction)),
                        CustomAccessibilityAction(prevLabel, ReviewCardPrevAction(onAction)),
                        CustomAccessibilityAction(deleteLabel, ReviewCardDeleteAction(onAction)),
                    )
                },
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f)),
        ) {
            // 20dp padding all round; the meta row, then a weighted text box taking the height
            // left over, then the collapse link when expanded.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 20.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Meta row: note name, time, star marker and remaining count.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The note name is primary-colored and kept to one line.
                    Text(
                        text = entry.noteName,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // Time follows the name after a middle dot, in the showSeconds format.
                    Text(
                        text = " · " + TimeFormat.format(entry.createdAt, showSeconds),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    // The star marker shows only for starred entries; the confirmation overlay
                    // reads the same flag.
                    if (entry.starred) {
                        Spacer(Modifier.width(6.dp))
                        Icon(
                            Icons.Filled.Star,
                            contentDescription = stringResource(R.string.review_starred),
                            modifier = Modifier.size(13.dp),
                            tint = MaterialTheme.colorScheme.primary,
                        )
                    }
                    // Pushes the remaining count to the end of the row.
                    Spacer(Modifier.weight(1f))
                    if (loaded > 0) {
                        // Shown only when loaded > 0. Tabular figures keep the count's width
                        // steady as it changes.
                        Text(
                            text = stringResource(R.string.review_remaining, remaining),
                            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                            style = MaterialTheme.typography.labelSmall.copy(fontFeatureSettings = "tnum"),
                        )
                    }
                }

                // Full text as the card's main focus, with a 28sp line height.
                // Collapsed, long notes ellipsize; expanded, they scroll. Tap toggles.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(top = 14.dp, bottom = 4.dp),
                    contentAlignment = if (expanded) Alignment.TopStart else Alignment.CenterStart,
                ) {
                    // Collapsed, at most 8 lines show and scrolling is off. Expanded, there is no
                    // line limit and the text scrolls.
                    Text(
                        text = entry.text,
                        style = MaterialTheme.typography.bodyLarge.copy(lineHeight = 28.sp),
                        maxLines = if (expanded) Int.MAX_VALUE else 8,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState(), enabled = expanded)
                            .clickable(onClick = ReviewCardToggleExpanded(expandedState)),
                    )
                }
                // An explicit collapse control, as well as tapping the text itself.
                if (expanded) {
                    // Once the text collapses, the gesture modifier is applied again and swiping
                    // works as before.
                    Text(
                        text = stringResource(R.string.review_collapse),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier
                            .align(Alignment.End)
                            .clickable(onClick = ReviewCardCollapse(expandedState))
                            .padding(top = 4.dp),
                    )
                }
            }
        }

        // Hints for the four swipe directions, fading in with drag progress:
        // up stars, down deletes, left skips, right goes back.
        SwipeHint(Alignment.TopCenter, starLabel, icon = Icons.Filled.Star,
            tint = MaterialTheme.colorScheme.primary, alpha = (-dy / thresholdY).coerceIn(0f, 1f))
        // Each hint's alpha comes from the signed offset, so only the hint for the current drag
        // direction becomes visible, reaching full opacity at the threshold.
        SwipeHint(Alignment.BottomCenter, deleteLabel, icon = Icons.Filled.Delete,
            tint = MaterialTheme.colorScheme.error, alpha = (dy / thresholdY).coerceIn(0f, 1f))
        // The skip hint sits at the end edge and is uncovered as the card moves left. The back
        // hint at the start edge is uncovered as it moves right.
        SwipeHint(Alignment.CenterEnd, skipLabel, icon = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant, alpha = (-dx / thresholdX).coerceIn(0f, 1f))
        // Worked: dx = 96px with thresholdX 192px gives this back hint alpha 0.5, while the skip
        // hint's -0.5 clamps to 0.
        SwipeHint(Alignment.CenterStart, prevLabel, icon = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant, alpha = (dx / thresholdX).coerceIn(0f, 1f))

        // Overlay shown while a star toggle is being confirmed.
        if (confirmingStar.value) {
            // The overlay describes the toggle's result: adding when the entry is not yet starred.
            StarConfirm(adding = !entry.starred)
        }
    }
}
