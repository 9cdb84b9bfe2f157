/*
 * Covers the review deck with a dimmed, rounded scrim and a centred panel that explains the four
 * swipe directions. Any tap or drag on the scrim reports through onTap; the caller decides what
 * dismissing means. The labels are resolved from string resources once at the top, then combined
 * with arrow characters into two rows of two labels each. TutorialLabel styles every label the
 * same way.
 */
package com.tortator.scrapbox.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.tortator.scrapbox.R

// Tutorial overlay that dims the review deck, is dismissed by a drag or a tap,
// and shows the labels that explain each review action.
@Composable
internal fun BoxScope.TutorialOverlay(onTap: () -> Unit) {
    // The strings are read here because the labels below are built by string templates.
    val star = stringResource(R.string.review_action_star)
    val skip = stringResource(R.string.review_action_skip)
    val previous = stringResource(R.string.review_action_prev)
    val delete = stringResource(R.string.action_delete)
    // The 20 dp corners clip the scrim, so the dimming follows the rounded shape rather than a
    // rectangle.
    val overlayShape = RoundedCornerShape(20.dp)

    // matchParentSize covers the enclosing box without changing its measured size. The 0.68 alpha
    // scrim keeps the deck faintly visible.
    Box(
        modifier = Modifier
            .matchParentSize()
            .clip(overlayShape)
            .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.68f))
            .pointerInput(Unit) {
                // A drag dismisses as soon as it starts, not when it ends; its moves are ignored.
                detectDragGestures(
                    onDragStart = TutorialTapDismiss(onTap),
                    onDrag = TutorialIgnoreDrag,
                )
            }
            .clickable(onClick = onTap),
    ) {
        // The centred panel has its own 16 dp corners and uses the highest surface container
        // colour, which sets it apart from the scrim around it.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .clip(RoundedCornerShape(16.dp))
                .background(MaterialTheme.colorScheme.surfaceContainerHighest)
                .padding(horizontal = 26.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Each arrow points toward the matching gesture: up stars, down deletes, left skips
            // and right goes back.
            Row(horizontalArrangement = Arrangement.spacedBy(40.dp), verticalAlignment = Alignment.Top) {
                // The first row holds the vertical gestures, with 40 dp between the two labels.
                TutorialLabel("↑ $star")
                TutorialLabel("↓ $delete")
            }
            // The second row holds the horizontal gestures, laid out the same way as the first
            // row.
            Row(horizontalArrangement = Arrangement.spacedBy(40.dp), verticalAlignment = Alignment.Top) {
                TutorialLabel("← $skip")
                // The arrow comes after the text so it points outward on the right side.
                TutorialLabel("$previous →")
            }
        }
    }
}

/**
 * onSurface text matches the surfaceContainerHighest panel behind it.
 */
@Composable
private fun TutorialLabel(text: String) {
    Text(
        text = text,
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.titleMedium,
    )
}
