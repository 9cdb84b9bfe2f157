/*
 * Deletes an entry right away and offers an undo snackbar. Choosing undo restores the entry object
 * that was captured when this action was built.
 */
package com.tortator.scrapbox.ui

import android.content.Context
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import com.tortator.scrapbox.R
import com.tortator.scrapbox.data.EntryEntity
import com.tortator.scrapbox.data.NotesRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DeleteEntryAction(private val coroutineScope: CoroutineScope, private val repo: NotesRepository, private val entry: EntryEntity, private val snackbar: SnackbarHostState, private val context: Context) : () -> Unit {
  override operator fun invoke() {
    coroutineScope.launch {
    repo.deleteEntry(entry.id)
    // showSnackbar suspends until the snackbar closes, so the restore check runs only afterwards.
    // A Short timeout or a swipe returns Dismissed, and the deletion stays.
    val result = snackbar.showSnackbar(message = context.getString(R.string.snackbar_entry_deleted), actionLabel = context.getString(R.string.action_undo), duration = SnackbarDuration.Short)
    if (result == SnackbarResult.ActionPerformed) repo.restoreEntry(entry)
}
  }
}
