package com.tortator.scrapbox.ui

import android.content.Context
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.tortator.scrapbox.R
import com.tortator.scrapbox.ScrapBoxApp
import com.tortator.scrapbox.data.EntryEntity
import com.tortator.scrapbox.data.ReviewEntry
import com.tortator.scrapbox.prefs.SettingsSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun ReviewDeck(
    app: ScrapBoxApp,
    noteId: Long,
    onBack: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val settings by app.settings.settings.collectAsState(initial = null)

    var queue by remember(noteId) { mutableStateOf<ReviewQueue?>(null) }
    val starred by remember(noteId) { app.repository.getStarredEntries(noteId) }
        .collectAsState(initial = emptyList())
    // The queue is built only while it is null, so later emissions of starred never replace a
    // queue already in use for this noteId.
    LaunchedEffect(noteId, starred) {
        if (queue == null) queue = ReviewQueue(starred)
    }

    var loadedCount by remember { mutableStateOf(0) }
    var refreshTick by remember { mutableStateOf(0) }
    var undoJob by remember { mutableStateOf<Job?>(null) }
    var tutorial by remember { mutableStateOf(false) }
    LaunchedEffect(settings) {
        // Settings are null until first loaded, so the tutorial stays hidden meanwhile.
        val current = settings ?: return@LaunchedEffect
        if (!current.reviewTutorialSeen) {
            tutorial = true
        }
    }
    val snackbar = remember { SnackbarHostState() }
    val context = androidx.compose.ui.platform.LocalContext.current

    fun dismissTutorial() {
        // Guard keeps the seen flag from being written on every action.
        if (!tutorial) return
        tutorial = false
        app.settings.setReviewTutorialSeen(true)
    }

    fun clearUndo() {
        undoJob?.cancel()
        undoJob = null
    }

    // Offers to restore a deleted entry; refreshTick is bumped once the restore completes.
    fun showUndo(entry: EntryEntity) {
        clearUndo()
        undoJob = scope.launch {
            val result = snackbar.showSnackbar(
                message = context.getString(R.string.review_deleted),
                actionLabel = context.getString(R.string.action_undo),
                duration = SnackbarDuration.Long
            )
            // Dismissal or timeout leaves the entry deleted.
            if (result == SnackbarResult.ActionPerformed) {
                app.repository.restoreDeletedEntry(entry)
                refreshTick++
            }
        }
    }

    fun handle(action: ReviewAction, entry: ReviewEntry) {
        // Actions are ignored until the queue exists.
        val q = queue ?: return
        dismissTutorial()
        when (action) {
            ReviewAction.NEXT -> queue = q.next()
            ReviewAction.PREV -> queue = q.prev()
            ReviewAction.STAR -> {
                val updated = entry.copy(starred = !entry.starred)
                queue = q.next(updated)
                scope.launch { app.repository.setStarred(entry.id, updated.starred) }
            }
            ReviewAction.DELETE -> {
                // Only the latest deletion keeps an undo offer; an earlier pending snackbar is
                // cancelled here.
                clearUndo()
                queue = q.next(keepCurrent = false)
                // Snapshot is taken before deleting so the restore can recreate every field of the
                // removed row.
                val snapshot = EntryEntity(
                    id = entry.id,
                    noteId = entry.noteId,
                    text = entry.text,
                    source = entry.source,
                    createdAt = entry.createdAt,
                    starred = entry.starred
                )
                // Undo is offered only after the delete finishes, so a restore cannot run ahead of
                // it.
                scope.launch {
                    app.repository.deleteEntryById(entry.id)
                    showUndo(snapshot)
                }
            }
            else -> {}
        }
    }

}
