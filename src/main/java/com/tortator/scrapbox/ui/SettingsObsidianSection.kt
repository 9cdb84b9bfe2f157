/*
 * Renders the Obsidian transfer settings as one lazy list over the stored settings. Folder choice
 * goes through a system folder picker; its result is granted persistent read-write access before
 * its URI is stored in obsidianPrefs. Time choice goes through a 24-hour TimePickerDialog into
 * app.obsidian.setTime. The transfer button runs app.runObsidianTransfer in the composition's
 * scope and toasts its message, while the last-run row reads the times and message held in the
 * stored state.
 */
package com.tortator.scrapbox.ui

import android.app.TimePickerDialog
import android.content.ActivityNotFoundException
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.tortator.scrapbox.R
import com.tortator.scrapbox.ScrapBoxApp
import com.tortator.scrapbox.obsidian.SafObsidianSink
import com.tortator.scrapbox.util.TimeFormat
import kotlinx.coroutines.launch

/**
 * The daily Obsidian transfer: switch, target folder, time, transfer now and the last run.
 */
@Composable
internal fun SettingsObsidianSection(app: ScrapBoxApp, padding: PaddingValues) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val settings = app.settings.state.collectAsState()
    // True while a manual transfer runs; it disables the button and swaps its label.
    val transferring = remember { mutableStateOf(false) }
    val pickFolder = rememberLauncherForActivityResult(OpenFolderTree()) { uri ->
        // A null uri means the picker was cancelled.
        if (uri != null) {
            try {
                // A persistable grant keeps access to the folder across app restarts; this throws
                // SecurityException when no persistable grant is available, and then nothing is
                // stored.
                context.contentResolver.takePersistableUriPermission(uri, SafObsidianSink.RW)
                // Stored only after the grant succeeds, so a refused grant leaves the previous
                // folder in place.
                app.obsidianPrefs.folderUri = uri.toString()
                toast(context, context.getString(R.string.toast_folder_selected))
            } catch (e: SecurityException) {
                toast(context, context.getString(R.string.toast_folder_no_permission))
            }
        }
    }
    // The snapshot that every row below reads in this composition.
    val s = settings.value

    SettingsList(padding) {
        item {
            SwitchRow(
                title = stringResource(R.string.setting_obsidian),
                description = stringResource(R.string.setting_obsidian_desc),
                checked = s.obsidianEnabled,
                onCheckedChange = { app.obsidian.setEnabled(it) },
            )
        }
        item { SettingsHeader(stringResource(R.string.obsidian_target_folder)) }
        item {
            val uri = s.obsidianFolderUri
            // When displayPath gives null, the none label is shown instead.
            Text(SafObsidianSink.displayPath(uri) ?: stringResource(R.string.obsidian_folder_none))
            // A stored folder whose grant is gone or that is no longer writable.
            if (uri != null && SafObsidianSink.open(context, uri) == null) {
                Text(
                    stringResource(R.string.obsidian_folder_invalid),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            OutlinedButton(onClick = {
                try {
                    // launch throws ActivityNotFoundException when no app can handle the picker,
                    // which becomes a toast.
                    pickFolder.launch(SafObsidianSink.INITIAL_URI)
                } catch (e: ActivityNotFoundException) {
                    toast(context, context.getString(R.string.toast_folder_picker_failed))
                }
            }) {
                Text(stringResource(if (uri == null) R.string.action_choose_folder else R.string.action_change_folder))
            }
        }
        item {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(R.string.obsidian_daily_at, "%02d:%02d".format(s.obsidianHour, s.obsidianMinute)),
                    style = MaterialTheme.typography.titleMedium,
                )
                OutlinedButton(onClick = {
                    TimePickerDialog(
                        context,
                        { _, hour, minute -> app.obsidian.setTime(hour, minute) },
                        s.obsidianHour,
                        s.obsidianMinute,
                        true,
                    ).show()
                }) { Text(stringResource(R.string.action_change_time)) }
            }
        }
        item { SettingsHint(stringResource(R.string.obsidian_schedule_desc)) }
        item { SettingsHint(stringResource(R.string.obsidian_rules)) }
        item {
            SettingsHint(
                stringResource(if (s.clearAfterExport) R.string.obsidian_clear_on else R.string.obsidian_clear_off)
            )
        }
        item {
            Button(
                onClick = {
                    transferring.value = true
                    scope.launch {
                        try {
                            toast(context, app.runObsidianTransfer().message)
                        } finally {
                            transferring.value = false
                        }
                    }
                },
                enabled = !transferring.value,
            ) {
                Text(
                    stringResource(if (transferring.value) R.string.obsidian_transferring else R.string.action_transfer_now)
                )
            }
        }
        item {
            val lastRun = s.obsidianLastRunAt
            val message = s.obsidianLastMessage
            Text(
                when {
                    lastRun == null -> stringResource(R.string.obsidian_never)
                    message.isNullOrBlank() ->
                        stringResource(R.string.obsidian_last_run, TimeFormat.format(lastRun, s.showSeconds))
                    else -> stringResource(
                        R.string.obsidian_last_run_with_message,
                        TimeFormat.format(lastRun, s.showSeconds),
                        message,
                    )
                },
                style = MaterialTheme.typography.bodyMedium,
            )
            // Shown separately and only when set, so an earlier success stays visible under a
            // later run's time and message.
            s.obsidianLastSuccessAt?.let {
                SettingsHint(stringResource(R.string.obsidian_last_success, TimeFormat.format(it, s.showSeconds)))
            }
        }
    }
}
