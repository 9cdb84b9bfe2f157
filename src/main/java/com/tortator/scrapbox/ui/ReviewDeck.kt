/*
 * Shows one saved entry at a time for review, with a starred-count button above, an end-of-round
 * message and a thin progress strip below. A LaunchedEffect keyed on a refresh counter loads up to
 * 24 review entries into a fresh ReviewQueue, and each load replaces the whole queue.
 * handleReviewAction applies next, previous, star and delete by writing a new queue into the
 * shared MutableState. A delete offers an undo snackbar, and choosing undo restores the row and
 * bumps the counter, which reloads the deck. The queue, tutorial flag, undo job and counter are
 * passed to the helpers as MutableState holders, so code outside the composable can change them.
 */
package com.tortator.scrapbox.ui

import android.content.Context
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.tortator.scrapbox.R
import com.tortator.scrapbox.ScrapBoxApp
import com.tortator.scrapbox.data.EntryEntity
import com.tortator.scrapbox.data.ReviewEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A null queue means the first load has not finished yet, and the card area stays blank until it
 * has. A non-null queue with no current card shows either the round-done text with a restart
 * button or the empty text.
 */
@Composable
fun ReviewDeck(
    app: ScrapBoxApp,
    snackbar: SnackbarHostState,
    onOpenStarred: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Coroutines started from this scope, including the undo snackbar, are cancelled when the deck
    // leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val settings by app.settings.state.collectAsState()
    // The holder itself is kept, not just the delegate, so the action helpers can assign new
    // queues to it.
    val queueState = remember { mutableStateOf<ReviewQueue?>(null) }
    var queue by queueState
    val starred by remember { app.repository.observeStarred() }.collectAsState(initial = emptyList())
    // Tells "nothing to review" (0) apart from "round finished" (above 0) once the queue runs out.
    var loadedCount by remember { mutableStateOf(0) }
    // Incrementing this re-keys the load effect below; both the restart button and a completed
    // undo do so.
    val refreshTickState = remember { mutableStateOf(0) }
    var refreshTick by refreshTickState
    // Holds the coroutine showing the current undo snackbar so that a newer delete can cancel it.
    val undoJob = remember { mutableStateOf<Job?>(null) }
    // The tutorial shows until the user has seen it once.
    val tutorialState = remember { mutableStateOf(!app.settings.reviewTutorialSeen) }
    val tutorialActive by tutorialState

    // Runs at first composition and again on every tick change, which drops the old position and
    // history.
    LaunchedEffect(refreshTick) {
        val entries = app.repository.reviewEntries(24)
        loadedCount = entries.size
        queue = ReviewQueue(entries)
    }

    val current = queue?.current

    // Auto-dismiss the tutorial so it never blocks review; keyed to the current card.
    LaunchedEffect(tutorialActive, current?.id) {
        if (tutorialActive && current != null) {
            delay(1900)
            dismissReviewTutorial(app, tutorialState)
        }
    }

    Box(modifier = modifier.clipToBounds()) {
        Column(Modifier.fillMaxSize()) {
        // The ★ count pill only shows when something is starred.
        if (starred.isNotEmpty()) {
            TextButton(
                onClick = onOpenStarred,
                contentPadding = PaddingValues(horizontal = 8.dp),
                modifier = Modifier.align(Alignment.End).height(32.dp)
            ) {
                Icon(
                    Icons.Filled.Star,
                    contentDescription = null,
                    modifier = Modifier.size(13.dp)
                )
                Spacer(Modifier.width(4.dp))
                Text(stringResource(R.string.home_starred, starred.size), style = MaterialTheme.typography.labelMedium)
            }
        }
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentAlignment = Alignment.Center
        ) {
            // Local copies let the null checks below smart-cast the delegated state reads.
            val card = current
            val shownQueue = queue
            if (shownQueue == null) {
                // blank until the first load completes
            } else if (card == null) {
                // End of the round, or nothing to review at all.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        stringResource(
                            if (loadedCount > 0) R.string.review_round_done else R.string.review_empty
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // The restart button appears only after a non-empty round, because an empty
                    // load would just show the empty text again.
                    if (loadedCount > 0) TextButton({ refreshTick++ }) { Text(stringResource(R.string.review_again)) }
                }
            } else {
                // Soft, translucent paper ground behind the card.
                Box(
                    modifier = Modifier.fillMaxSize()
                        .padding(start = 8.dp, end = 8.dp, top = 10.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(MaterialTheme.colorScheme.surfaceContainerHigh.copy(alpha = 0.55f))
                )
                // The crossfade runs whenever the current card value changes, over 160 ms.
                Crossfade(targetState = card, animationSpec = tween(160), label = "review-card") { shownCard ->
                    ReviewCard(
                        entry = shownCard,
                        remaining = shownQueue.remaining,
                        loaded = shownQueue.loaded,
                        showSeconds = settings.showSeconds,
                        canPrev = shownQueue.history.isNotEmpty(),
                        onEngage = TutorialDismissAction(app, tutorialState),
                        onAction = reviewSwipeAction(shownCard, scope, queueState, app, tutorialState, undoJob, snackbar, context, refreshTickState)
                    )
                }
                // First-run tips over the card; tapping dismisses them.
                if (tutorialActive) {
                    // The overlay gets its own dismiss action, so a tap dismisses it without
                    // waiting for the timer.
                    TutorialOverlay(onTap = TutorialDismissAction(app, tutorialState))
                }
            }
        }
        // Thin progress strip under the card: share of this round already seen.
        val loaded = queue?.loaded ?: 0
        // The guard keeps the width fraction below from dividing by zero.
        if (loaded > 0) {
            // With 24 loaded and 18 remaining, done is 6 and the filled bar takes 6/24, or 25 % of
            // the width; coerceIn keeps the fraction between 0 and 1.
            val done = (loaded - (queue?.remaining ?: 0)).coerceIn(0, loaded)
            Box(
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 2.dp)
                    .height(2.dp)
                    .clip(RoundedCornerShape(1.dp))
                    .background(MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.55f))
            ) {
                Box(
                    Modifier.fillMaxHeight().fillMaxWidth(done / loaded.toFloat())
                        .background(MaterialTheme.colorScheme.primary)
                )
            }
        }
        }
    }
}

/**
 * Returns early if the tutorial is already hidden, so repeated calls from the timer, taps and
 * actions write the setting only once.
 */
internal fun dismissReviewTutorial(app: ScrapBoxApp, tutorial: MutableState<Boolean>) {
    if (!tutorial.value) return
    tutorial.value = false
    // Persisting the flag makes tutorialState start as false the next time the deck is composed.
    app.settings.reviewTutorialSeen = true
}

/**
 * Cancelling the suspended showSnackbar call also takes its snackbar off the screen.
 */
private fun clearUndo(undoJob: MutableState<Job?>) {
    undoJob.value?.cancel()
    undoJob.value = null
}

// Offers to restore a deleted entry; refreshTick is bumped once the restore completes.
private fun showUndo(
    entry: EntryEntity,
    scope: CoroutineScope,
    app: ScrapBoxApp,
    undoJob: MutableState<Job?>,
    snackbar: SnackbarHostState,
    context: Context,
    refreshTick: MutableState<Int>,
) {
    // Only one undo offer is live at a time; an older one is withdrawn before the new one starts.
    clearUndo(undoJob)
    undoJob.value = scope.launch {
        // Suspends until the snackbar times out, is dismissed or its action is pressed.
        val result = snackbar.showSnackbar(
            message = context.getString(R.string.review_deleted),
            actionLabel = context.getString(R.string.action_undo),
            duration = SnackbarDuration.Long
        )
        if (result == SnackbarResult.ActionPerformed) {
            app.repository.restoreDeletedEntry(entry)
            // Bumping the counter reloads the deck from the repository after the restore, starting
            // a new round.
            refreshTick.value++
        }
    }
}

/**
 * Applies one review action to the queue state and dismisses the tutorial on the way. Navigation
 * and starring swap the queue at once, and the repository writes run afterward in coroutines, so
 * the screen moves on before storage is updated.
 */
internal fun handleReviewAction(
    action: ReviewAction,
    entry: ReviewEntry,
    scope: CoroutineScope,
    queue: MutableState<ReviewQueue?>,
    app: ScrapBoxApp,
    tutorial: MutableState<Boolean>,
    undoJob: MutableState<Job?>,
    snackbar: SnackbarHostState,
    context: Context,
    refreshTick: MutableState<Int>,
) {
    // Before the first load there is no queue, and the action is ignored.
    val q = queue.value ?: return
    dismissReviewTutorial(app, tutorial)
    when (action) {
        ReviewAction.NEXT -> queue.value = q.next()
        ReviewAction.PREV -> queue.value = q.prev()
        ReviewAction.STAR -> {
            // Toggles the star on a copy, advances the queue with that copy and saves the new flag
            // in the background.
            val updated = entry.copy(starred = !entry.starred)
            queue.value = q.next(updated)
            scope.launch { app.repository.setStarred(entry.id, updated.starred) }
        }
        ReviewAction.DELETE -> {
            // Drops any pending undo for an earlier delete before this one starts.
            clearUndo(undoJob)
            queue.value = q.next(keepCurrent = false)
            scope.launch {
                // Snapshot is the stored row, read before deleting so the restore can recreate
                // every field of the removed row.
                val snapshot = app.repository.entry(entry.id) ?: return@launch
                app.repository.deleteEntryById(entry.id)
                // The snackbar runs in its own job tracked in undoJob, separate from this delete
                // coroutine.
                showUndo(snapshot, scope, app, undoJob, snackbar, context, refreshTick)
            }
        }
    }
}
