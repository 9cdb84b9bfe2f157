/*
 * Wraps the review screen's shared state in a callable, so a card's swipe or accessibility action
 * can be handed on as a plain (ReviewAction) -> Unit. reviewSwipeAction builds a
 * ReviewActionHandler bound to one entry and the screen's shared states. Each invoke forwards the
 * action, together with all of that state, to handleReviewAction, so the handler keeps no state of
 * its own.
 */
package com.tortator.scrapbox.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.tortator.scrapbox.ScrapBoxApp
import com.tortator.scrapbox.data.ReviewEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Implements the function type directly, so callers see only the function signature; its fields
 * are the arguments captured when it is built.
 */
private class ReviewActionHandler(
    private val entry: ReviewEntry,
    private val scope: CoroutineScope,
    private val queue: MutableState<ReviewQueue?>,
    private val app: ScrapBoxApp,
    private val tutorial: MutableState<Boolean>,
    private val undoJob: MutableState<Job?>,
    private val snackbar: SnackbarHostState,
    private val context: Context,
    private val refreshTick: MutableState<Int>,
) : (ReviewAction) -> Unit {
    override fun invoke(action: ReviewAction) {
        // Every field is passed through by name unchanged; the action is the only input that
        // varies between calls.
        handleReviewAction(
            action = action,
            entry = entry,
            scope = scope,
            queue = queue,
            app = app,
            tutorial = tutorial,
            undoJob = undoJob,
            snackbar = snackbar,
            context = context,
            refreshTick = refreshTick,
        )
    }
}

/** The card's swipe and accessibility handler for [entry]. */
internal fun reviewSwipeAction(
    entry: ReviewEntry,
    scope: CoroutineScope,
    queue: MutableState<ReviewQueue?>,
    app: ScrapBoxApp,
    tutorial: MutableState<Boolean>,
    undoJob: MutableState<Job?>,
    snackbar: SnackbarHostState,
    context: Context,
    refreshTick: MutableState<Int>,
): (ReviewAction) -> Unit = ReviewActionHandler(entry, scope, queue, app, tutorial, undoJob, snackbar, context, refreshTick)
