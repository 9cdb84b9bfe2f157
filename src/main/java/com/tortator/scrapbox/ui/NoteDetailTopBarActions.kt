/*
 * Draws the note detail screen's top bar actions: an optional summary button, a share button that
 * runs an export action, and an overflow button with a dropdown menu. The constructor holds all
 * the screen state this needs, so invoking it only wires those values into click handlers and menu
 * content. Menu visibility lives in the shared menuOpen state. The overflow button and the dismiss
 * handler write to it, and the dropdown reads it on each recomposition.
 */
package com.tortator.scrapbox.ui

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.tortator.scrapbox.ScrapBoxApp
import com.tortator.scrapbox.data.EntryEntity
import com.tortator.scrapbox.data.NoteEntity
import com.tortator.scrapbox.prefs.SettingsSnapshot
import kotlinx.coroutines.CoroutineScope

internal class NoteDetailTopBarActions(private val settings: State<SettingsSnapshot>, private val summarizing: State<Boolean>, private val app: ScrapBoxApp, private val coroutineScope: CoroutineScope, private val snackbar: SnackbarHostState, private val noteId: Long, private val scrollToEntry: MutableState<Long>, private val exportRows: List<EntryEntity>, private val context: Context, private val preExport: MutableState<ExportKind?>, private val noteName: String, private val pendingClear: MutableState<List<Long>>, private val menuOpen: MutableState<Boolean>, private val current: NoteEntity, private val renaming: MutableState<Boolean>, private val confirmDelete: MutableState<Boolean>) {
  @Composable
operator fun invoke(scope: RowScope) {
    // The summary button appears only while settings report that a summary is available. Its
    // running look follows summarizing, and its handler is given the scrollToEntry state along
    // with the note id.
    if (settings.value.summaryAvailable) AiSummaryButton(running = summarizing.value, onClick = NoteDetailSummarize(app, coroutineScope, snackbar, noteId, scrollToEntry))
    IconButton(onClick = NoteDetailExportAction(exportRows, context, settings, preExport, noteName, pendingClear)) {
      Icon(Icons.Default.Share, contentDescription = null)
    }
    // remember keeps the same handler instance across recompositions, so it captures the menuOpen
    // that was present at first composition.
    val openMenu = remember { NoteDetailMenuOpen(menuOpen) }
    IconButton(onClick = openMenu) {
      Icon(Icons.Default.MoreVert, contentDescription = null)
    }
    // This reads menuOpen here, so any change to it recomposes this scope and opens or closes the
    // dropdown.
    val expanded = menuOpen.value
    val dismissMenu = remember { NoteDetailMenuDismiss(menuOpen) }
    DropdownMenu(expanded = expanded, onDismissRequest = dismissMenu) {
      NoteDetailMenuContent(current, menuOpen, exportRows, context, settings, preExport, noteName, pendingClear, renaming, confirmDelete)
    }
  }
}
