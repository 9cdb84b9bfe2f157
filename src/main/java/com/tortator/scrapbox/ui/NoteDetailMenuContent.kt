/*
 * Builds the items inside the note screen's overflow menu. Only the export items act on their own:
 * copy and share construct and run a NoteDetailExportAction on the spot, while rename and delete
 * just raise the flags that make NoteDetailScreen show its dialogs.
 */
package com.tortator.scrapbox.ui

import android.content.Context
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.tortator.scrapbox.R
import com.tortator.scrapbox.data.EntryEntity
import com.tortator.scrapbox.data.NoteEntity
import com.tortator.scrapbox.prefs.SettingsSnapshot

/**
 * The overflow menu's items: copy all, share all, rename, and delete for a topic note only. Each
 * item closes the menu first.
 */
@Composable
internal fun NoteDetailMenuContent(current: NoteEntity, menuOpen: MutableState<Boolean>, exportRows: List<EntryEntity>, context: Context, settings: State<SettingsSnapshot>, preExport: MutableState<ExportKind?>, noteName: String, pendingClear: MutableState<List<Long>>, renaming: MutableState<Boolean>, confirmDelete: MutableState<Boolean>) {
    // The action is built inside the click, so it uses this composition's exportRows and settings;
    // only the ExportKind differs between copy and share.
    DropdownMenuItem(text = { Text(stringResource(R.string.action_copy_all)) }, onClick = {
        menuOpen.value = false
        NoteDetailExportAction(exportRows, context, settings, preExport, noteName, pendingClear, ExportKind.COPY)()
    })
    DropdownMenuItem(text = { Text(stringResource(R.string.action_share_all)) }, onClick = {
        menuOpen.value = false
        NoteDetailExportAction(exportRows, context, settings, preExport, noteName, pendingClear, ExportKind.SHARE)()
    })
    // Only raises renaming; the screen's rename dialog does the work.
    DropdownMenuItem(text = { Text(stringResource(R.string.action_rename)) }, onClick = {
        menuOpen.value = false
        renaming.value = true
    })
    // Besides hiding this item, isDefault is checked again by the screen's delete dialog.
    if (!current.isDefault) {
        // Two steps: this sets confirmDelete, and the confirmation dialog performs the deletion.
        DropdownMenuItem(text = { Text(stringResource(R.string.action_delete_note)) }, onClick = {
            menuOpen.value = false
            confirmDelete.value = true
        })
    }
}
