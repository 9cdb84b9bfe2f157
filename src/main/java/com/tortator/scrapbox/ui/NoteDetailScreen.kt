/*
 * Shows one note's entries as a list of cards and hosts every dialog the note screen needs. The
 * note, its entries and the note list come from repository flows; menu items, card buttons and top
 * bar actions only set local states (menuOpen, renaming, confirmDelete, moving, preExport,
 * pendingClear, scrollToEntry), and the matching dialog or effect appears while that state is set.
 * Exporting with clear-after-export on runs through two dialogs: preExport asks first, then
 * pendingClear drives the archive prompt. Scrolling to an entry waits in a LaunchedEffect until
 * that entry has loaded.
 */
package com.tortator.scrapbox.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.automirrored.filled.DriveFileMove
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.tortator.scrapbox.R
import com.tortator.scrapbox.ScrapBoxApp
import com.tortator.scrapbox.data.EntryEntity
import com.tortator.scrapbox.data.RouteStatus
import com.tortator.scrapbox.util.TimeFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Takes the note to show and an optional entry to scroll to on open; onBack is also called after
 * the note is deleted. The opt-in is for TopAppBar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NoteDetailScreen(app: ScrapBoxApp, noteId: Long, focusEntryId: Long?, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One snackbar host shared by the top bar actions, the cards' delete button, and the move and
    // clear results.
    val snackbar = remember { SnackbarHostState() }
    // Kept as State and passed down, so click handlers read the settings current at click time.
    val settings = app.settings.state.collectAsState()
    // Collected here only to be handed to the top bar actions.
    val summarizing = app.summarizing.collectAsState()
    // remember(noteId) starts a new subscription when noteId changes; note is null until the first
    // emission, so the top bar actions and the rename and delete dialogs wait for it.
    val note by remember(noteId) { app.repository.observeNote(noteId) }.collectAsState(initial = null)
    // Null until the first emission, so note_empty does not flash before the entries load.
    val loaded by remember(noteId) { app.repository.observeEntries(noteId) }.collectAsState(initial = null)
    // Every note, used as the move dialog's list of targets.
    val notes by remember { app.repository.observeNotes() }.collectAsState(initial = emptyList())
    // Shared with the scroll effect below, which scrolls by item index.
    val listState = rememberLazyListState()
    // The entry to scroll to, starting with focusEntryId; -1 means none.
    val scrollToEntry = remember { mutableStateOf(focusEntryId ?: -1L) }
    // Non-null while the pre-export dialog is up; pendingClear holds the ids it exports.
    val preExport = remember { mutableStateOf<ExportKind?>(null) }
    // pendingClear also drives the clear prompt: a non-empty list with preExport null shows it.
    val pendingClear = remember { mutableStateOf<List<Long>>(emptyList()) }
    // Overflow menu flag, set by NoteDetailMenuOpen and cleared by the dismiss handler and by each
    // menu item.
    val menuOpen = remember { mutableStateOf(false) }
    // Raised by the menu to show the rename dialog.
    val renaming = remember { mutableStateOf(false) }
    // Raised by the menu to show the delete confirmation.
    val confirmDelete = remember { mutableStateOf(false) }
    // The entry whose move dialog is open, set from a card's move button; null hides the dialog.
    val moving = remember { mutableStateOf<EntryEntity?>(null) }
    // An empty list while loading, so the list, the scroll effect and the pre-export filter never
    // see null.
    val entries = loaded ?: emptyList()
    // Copied into a local val because the delegated note property cannot be smart-cast after the
    // null checks below.
    val current = note
    // Blank until the note loads; the title and every export use it.
    val noteName = current?.name ?: ""
    // Read once per composition and passed to every card and export.
    val showSeconds = settings.value.showSeconds

    // Waits until the entry is in the list (a new summary may not have arrived yet), then scrolls
    // once and clears the target.
    LaunchedEffect(scrollToEntry.value, entries) {
        // indexOfFirst gives -1 while the target has not loaded, so nothing happens and the effect
        // runs again when entries changes.
        val index = entries.indexOfFirst { it.id == scrollToEntry.value }
        if (index >= 0) {
            // Item indices equal entry indices, since the note_empty item only exists when there
            // are no entries to find.
            listState.scrollToItem(index)
            // Clearing the target relaunches the effect with -1; otherwise every later change to
            // entries would scroll back to this entry.
            scrollToEntry.value = -1L
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(noteName, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.content_desc_back)) }
                },
                actions = {
                    if (current != null) {
                        // The actions object is built and invoked with this RowScope, and only
                        // once the note has loaded.
                        NoteDetailTopBarActions(settings, summarizing, app, scope, snackbar, noteId, scrollToEntry, entries, context, preExport, noteName, pendingClear, menuOpen, current, renaming, confirmDelete)(this)
                    }
                },
                windowInsets = AppInsets.topBar,
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        contentWindowInsets = AppInsets.content,
    ) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            state = listState,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // null means still loading, so the empty text shows only after an empty list has
            // actually arrived.
            if (loaded?.isEmpty() == true) {
                item {
                    Text(
                        stringResource(R.string.note_empty),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // Keys are taken per index from entries with EntryIdSelector, so a row's item state
            // follows its entry as the list changes.
            items(entries.size, key = NoteItemsKeyAt(EntryIdSelector, entries), contentType = NoteItemsContentTypeAt(NoteItemsDefaultKey, entries)) { i ->
                EntryCard(app, entries[i], noteName, showSeconds, scope, snackbar, context, moving)
            }
        }
    }

    // Move dialog, shown while moving holds the entry a card picked.
    moving.value?.let { entry ->
        AlertDialog(
            onDismissRequest = { moving.value = null },
            title = { Text(stringResource(R.string.dialog_move_to)) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // The entry's own note is left out; with only one note the list is empty and
                    // only Cancel remains.
                    for (target in notes.filter { it.id != entry.noteId }) {
                        // The default note's name gets the suffix_default text appended.
                        Text(
                            if (target.isDefault) target.name + stringResource(R.string.suffix_default) else target.name,
                            Modifier.fillMaxWidth().clickable {
                                // The dialog closes first; the move and its snackbar then run in
                                // the screen's scope.
                                moving.value = null
                                scope.launch {
                                    // A manual move always stores ROUTED as the entry's status,
                                    // whatever it was before.
                                    app.repository.moveEntry(entry.id, target.id, RouteStatus.ROUTED)
                                    // The snackbar waits for moveEntry to return and names the
                                    // target note.
                                    snackbar.showSnackbar(context.getString(R.string.snackbar_moved_to, target.name))
                                }
                            }.padding(vertical = 12.dp),
                        )
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton({ moving.value = null }) { Text(stringResource(R.string.action_cancel)) } },
        )
    }

    // The dialog needs the loaded note for its id and starting name.
    if (renaming.value && current != null) {
        // rememberSaveable keeps the typed name across configuration changes; because it lives
        // inside this if, closing the dialog drops it and the next rename starts from the current
        // name again.
        var name by rememberSaveable { mutableStateOf(current.name) }
        AlertDialog(
            onDismissRequest = { renaming.value = false },
            title = { Text(stringResource(R.string.dialog_rename_note_title)) },
            text = {
                OutlinedTextField(name, { name = it }, label = { Text(stringResource(R.string.label_note_name)) }, singleLine = true)
            },
            confirmButton = {
                TextButton({
                    scope.launch {
                        // Empty and taken names are refused with a toast and the dialog stays open.
                        collectSettingsReport(context, app.repository.rename(current.id, name)) {
                            renaming.value = false
                            toast(context, context.getString(R.string.toast_renamed))
                        }
                    }
                }) { Text(stringResource(R.string.action_save)) }
            },
            dismissButton = { TextButton({ renaming.value = false }) { Text(stringResource(R.string.action_cancel)) } },
        )
    }

    // The default note has no delete item, and is never deleted here even if asked.
    if (confirmDelete.value && current != null && !current.isDefault) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            title = { Text(stringResource(R.string.dialog_delete_note_title)) },
            text = { Text(stringResource(R.string.dialog_delete_note_message, current.name)) },
            confirmButton = {
                TextButton({
                    // The dialog closes at once; the deletion then runs in the screen's scope.
                    confirmDelete.value = false
                    scope.launch {
                        app.repository.deleteTopic(current.id)
                        // onBack runs only after deleteTopic returns, leaving a screen whose note
                        // no longer exists.
                        onBack()
                    }
                }) { Text(stringResource(R.string.action_delete)) }
            },
            dismissButton = { TextButton({ confirmDelete.value = false }) { Text(stringResource(R.string.action_cancel)) } },
        )
    }

    // Clear-after-export is on: export and keep the ids for the clear prompt, or export and keep
    // the entries; dismissing exports nothing.
    preExport.value?.let { kind ->
        val ids = pendingClear.value.toSet()
        // Rows are picked again from the current entries, so an entry moved or deleted since the
        // click is left out of the export.
        val rows = entries.filter { it.id in ids }
        AlertDialog(
            onDismissRequest = {
                preExport.value = null
                pendingClear.value = emptyList()
            },
            text = { Text(stringResource(R.string.dialog_pre_export_message)) },
            confirmButton = {
                TextButton({
                    // pendingClear is kept, so with preExport now null the clear prompt below
                    // follows this export.
                    preExport.value = null
                    exportNote(context, kind, noteName, rows, showSeconds)
                }) { Text(stringResource(if (kind == ExportKind.COPY) R.string.dialog_copy_all_and_clear else R.string.dialog_share_all_and_clear)) }
            },
            dismissButton = {
                TextButton({
                    preExport.value = null
                    // Emptying pendingClear here means no clear prompt follows; the export itself
                    // still happens.
                    pendingClear.value = emptyList()
                    exportNote(context, kind, noteName, rows, showSeconds)
                }) { Text(stringResource(R.string.action_keep)) }
            },
        )
    }

    // After an export with clearing chosen: archive what was exported, or keep it.
    if (preExport.value == null && pendingClear.value.isNotEmpty()) {
        // Captured before the buttons, so the coroutine below still has the ids after pendingClear
        // is emptied.
        val ids = pendingClear.value
        AlertDialog(
            onDismissRequest = { pendingClear.value = emptyList() },
            text = { Text(stringResource(R.string.dialog_clear_message)) },
            confirmButton = {
                TextButton({
                    // Emptying the list closes the prompt before the archive call starts.
                    pendingClear.value = emptyList()
                    scope.launch {
                        val cleared = app.archive.clearAfterExport(ids)
                        // The snackbar shows the count clearAfterExport returns, while the
                        // button's label used ids.size.
                        snackbar.showSnackbar(context.getString(R.string.snackbar_cleared, cleared))
                    }
                }) { Text(stringResource(R.string.action_clear_count, ids.size)) }
            },
            dismissButton = { TextButton({ pendingClear.value = emptyList() }) { Text(stringResource(R.string.action_keep)) } },
        )
    }
}

/**
 * One entry card: rendered Markdown on top, then a meta line with time, route status and summary
 * expiry, followed by retry, copy, move and delete buttons.
 */
@Composable
private fun EntryCard(app: ScrapBoxApp, entry: EntryEntity, noteName: String, showSeconds: Boolean, scope: CoroutineScope, snackbar: SnackbarHostState, context: Context, moving: MutableState<EntryEntity?>) {
    // Other route status values give no label, and listOfNotNull below drops it from the meta
    // line.
    val status = when (entry.routeStatus) {
        RouteStatus.PENDING -> stringResource(R.string.route_pending)
        RouteStatus.FAILED -> stringResource(R.string.route_failed)
        RouteStatus.ROUTED -> stringResource(R.string.route_routed)
        else -> null
    }
    // Only AI summaries expire; one without an expiry time is kept for good.
    val expiry = if (!entry.aiSummary) null else entry.expiresAt?.let {
        // Worked: a summary with expiresAt gets summary_expires_at with the formatted time; a
        // summary with null expiresAt falls to summary_never_expires; a non-summary gets null,
        // which the meta line drops.
        stringResource(R.string.summary_expires_at, TimeFormat.format(it, showSeconds))
    } ?: stringResource(R.string.summary_never_expires)
    Card(
        Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        // End padding is only 4dp so the icon buttons sit near the edge; the Markdown text adds
        // 10dp of its own.
        Column(Modifier.padding(start = 14.dp, top = 12.dp, end = 4.dp)) {
            MarkdownText(entry.text, Modifier.padding(end = 10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Nulls are dropped before joining, so a routed entry that is not a summary reads
                // time · routed label; tabular figures keep digit widths even, and a failed entry
                // turns the line to the error color.
                Text(
                    listOfNotNull(TimeFormat.format(entry.createdAt, showSeconds), status, expiry).joinToString(" · "),
                    modifier = Modifier.weight(1f),
                    color = if (entry.routeStatus == RouteStatus.FAILED) MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall.copy(fontFeatureSettings = "tnum"),
                )
                // Retry appears only for FAILED entries, the same case that colors the meta line
                // as an error.
                if (entry.routeStatus == RouteStatus.FAILED) {
                    IconButton(RetryEntryAction(app, entry)) { Icon(Icons.Default.Refresh, stringResource(R.string.action_retry_route)) }
                }
                // Each button gets a new action object per composition, holding the values it
                // needs.
                IconButton(CopyEntryAction(context, noteName, entry)) { Icon(Icons.Default.ContentCopy, stringResource(R.string.action_copy)) }
                // Only records the entry in moving, which opens the move dialog in
                // NoteDetailScreen.
                IconButton(MoveEntryAction(entry, moving)) { Icon(Icons.AutoMirrored.Filled.DriveFileMove, stringResource(R.string.action_move)) }
                IconButton(DeleteEntryAction(scope, app.repository, entry, snackbar, context)) { Icon(Icons.Default.Delete, stringResource(R.string.action_delete)) }
            }
        }
    }
}
