/*
 * Renders the archive settings as one lazy list backed by the stored settings and the repository's
 * archive flow. A count and, when rows exist, the oldest row's expiry time are derived from the
 * archive list. Restore-all goes through a confirmation dialog drawn after the list; its confirm
 * clears the flag and then launches the restore in the composition's coroutine scope.
 */
package com.tortator.scrapbox.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.tortator.scrapbox.R
import com.tortator.scrapbox.ScrapBoxApp
import com.tortator.scrapbox.data.ARCHIVE_RETENTION_MILLIS
import com.tortator.scrapbox.util.TimeFormat
import kotlinx.coroutines.launch

/**
 * The clear-after-export switch, the archive with restore-all, and export of all notes.
 */
@Composable
internal fun SettingsArchiveSection(app: ScrapBoxApp, padding: PaddingValues) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val settings = app.settings.state.collectAsState()
    // Starts empty until the flow first emits, which keeps the restore button disabled and hides
    // the expiry row.
    val archive by remember { app.repository.observeArchive() }.collectAsState(initial = emptyList())
    val confirmRestore = remember { mutableStateOf(false) }

    SettingsList(padding) {
        item {
            SwitchRow(
                title = stringResource(R.string.setting_clear_after_export),
                description = stringResource(R.string.setting_clear_after_export_desc),
                checked = settings.value.clearAfterExport,
                onCheckedChange = { app.settings.setClearAfterExport(it) },
            )
        }
        item { Text(stringResource(R.string.archive_count, archive.size)) }
        // The oldest row is the first to be purged, ARCHIVE_RETENTION_MILLIS after it was archived.
        archive.minOfOrNull { it.archivedAt }?.let { oldest ->
            item {
                Text(
                    stringResource(
                        R.string.archive_oldest_expires,
                        TimeFormat.format(oldest + ARCHIVE_RETENTION_MILLIS, settings.value.showSeconds),
                    ),
                )
            }
        }
        item { SettingsHint(stringResource(R.string.archive_retention_hint)) }
        item { SettingsHint(stringResource(R.string.archive_summaries_hint)) }
        item {
            // The button only raises the flag; nothing is restored until the dialog is confirmed.
            OutlinedButton(onClick = { confirmRestore.value = true }, enabled = archive.isNotEmpty()) {
                Text(stringResource(R.string.action_restore_all))
            }
        }
        item { SettingsHeader(stringResource(R.string.section_backup)) }
        // ExportAllItem is built on each composition and then called with this item scope as its
        // argument.
        item { ExportAllItem(scope, app.repository, context, settings)(this) }
    }

    // Placed outside SettingsList, so the dialog is shown over the list rather than as one of its
    // rows.
    if (confirmRestore.value) {
        // The message counts archive.size as it is when the dialog draws, not when the button was
        // pressed.
        AlertDialog(
            onDismissRequest = { confirmRestore.value = false },
            title = { Text(stringResource(R.string.dialog_restore_title)) },
            text = { Text(stringResource(R.string.dialog_restore_message, archive.size)) },
            confirmButton = {
                TextButton(onClick = {
                    confirmRestore.value = false
                    scope.launch { restoreAllAndToast(context, app) }
                }) { Text(stringResource(R.string.action_restore)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmRestore.value = false }) { Text(stringResource(R.string.action_cancel)) }
            },
        )
    }
}
