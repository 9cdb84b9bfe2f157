/*
 * Summarize click handler for one note: it calls runAiSummary with a Note scope and the view
 * label, and routes the view result into scrollToEntry.
 */
package com.tortator.scrapbox.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.tortator.scrapbox.R
import com.tortator.scrapbox.ScrapBoxApp
import com.tortator.scrapbox.summary.SummaryScope
import kotlinx.coroutines.CoroutineScope

/**
 * Summarizes this note; tapping the snackbar's view action scrolls to the new summary entry.
 */
class NoteDetailSummarize(private val app: ScrapBoxApp, private val coroutineScope: CoroutineScope, private val snackbar: SnackbarHostState, private val noteId: Long, private val scrollToEntry: MutableState<Long>) : () -> Unit {
    override operator fun invoke() {
        // The first callback argument is ignored; when viewAction is true the new entry's id
        // becomes the scroll target, and NoteDetailScreen's effect scrolls once that entry has
        // loaded.
        runAiSummary(app, coroutineScope, snackbar, SummaryScope.Note(noteId), app.getString(R.string.action_view)) { _, entryId, viewAction ->
            if (viewAction) scrollToEntry.value = entryId
        }
    }
}
