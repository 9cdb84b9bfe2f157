/*
 * Renders the collection settings as one lazy list over the repository's notes flow, splitting it
 * into the single default note and the topic notes. Text fields and the rename and delete targets
 * live in remembered state. A non-null renaming or deleting value is what opens the matching
 * dialog, and both dialogs are drawn after the list. Repository calls run in the composition's
 * coroutine scope, and add and rename results go through collectSettingsReport together with a
 * lambda for the follow-up step.
 */
package com.tortator.scrapbox.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.tortator.scrapbox.R
import com.tortator.scrapbox.ScrapBoxApp
import com.tortator.scrapbox.data.NoteEntity
import kotlinx.coroutines.launch

/**
 * The default note's name, the topic notes (add, rename, delete) and the display switch.
 */
@Composable
internal fun SettingsCollectSection(app: ScrapBoxApp, padding: PaddingValues) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val settings = app.settings.state.collectAsState()
    val notes by remember { app.repository.observeNotes() }.collectAsState(initial = emptyList())
    // Before the flow emits, or with no default note, this is null: the name field is empty and
    // the rename button gets a null note.
    val defaultNote = notes.firstOrNull { it.isDefault }
    val topics = notes.filter { !it.isDefault }
    // Keyed on the stored name, so the field follows a rename once it is saved.
    val defaultName = remember(defaultNote?.name) { mutableStateOf(defaultNote?.name ?: "") }
    val newTopic = remember { mutableStateOf("") }
    val renaming = remember { mutableStateOf<NoteEntity?>(null) }
    val renameText = remember { mutableStateOf("") }
    val deleting = remember { mutableStateOf<NoteEntity?>(null) }

    SettingsList(padding) {
        item { SettingsHint(stringResource(R.string.settings_share_hint)) }
        item { SettingsHeader(stringResource(R.string.section_save_in)) }
        item {
            Text(stringResource(R.string.settings_default_note), style = MaterialTheme.typography.titleMedium)
            SettingsHint(stringResource(R.string.settings_default_note_desc))
        }
        item {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    value = defaultName.value,
                    onValueChange = remember(defaultName) { DefaultNameSetter(defaultName) },
                    modifier = Modifier.weight(1f),
                    label = { Text(stringResource(R.string.label_default_note_name)) },
                    singleLine = true,
                )
                // The handler is rebuilt on each recomposition, so it is built with the current
                // default note and field state.
                Button(onClick = RenameClickHandler(defaultNote, scope, app.repository, defaultName, context)) {
                    Text(stringResource(R.string.action_rename_short))
                }
            }
        }
        item { SettingsHeader(stringResource(R.string.section_topics)) }
        item { SettingsHint(stringResource(R.string.settings_topics_desc)) }
        item {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    value = newTopic.value,
                    onValueChange = { newTopic.value = it },
                    modifier = Modifier.weight(1f),
                    label = { Text(stringResource(R.string.label_new_topic)) },
                    singleLine = true,
                )
                Button(onClick = {
                    scope.launch {
                        // The field is cleared only through the lambda passed to
                        // collectSettingsReport, so it stays filled when the name is refused, as
                        // the rename dialog does.
                        collectSettingsReport(context, app.repository.addTopic(newTopic.value)) { newTopic.value = "" }
                    }
                }) { Text(stringResource(R.string.action_add)) }
            }
        }
        // Rows are keyed by id, so a renamed or removed topic keeps its row identity in the lazy
        // list.
        items(topics, key = { it.id }) { topic ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(topic.name, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                // The dialog text is seeded with the current name before the dialog opens, so Save
                // without edits resends the same name.
                TextButton(onClick = {
                    renameText.value = topic.name
                    renaming.value = topic
                }) { Text(stringResource(R.string.action_rename_short)) }
                // Only records the target; deletion waits for the confirmation dialog.
                TextButton(onClick = { deleting.value = topic }) { Text(stringResource(R.string.action_delete)) }
            }
        }
        item { SettingsHeader(stringResource(R.string.section_display)) }
        item {
            SwitchRow(
                title = stringResource(R.string.setting_show_seconds),
                description = stringResource(R.string.setting_show_seconds_desc),
                checked = settings.value.showSeconds,
                onCheckedChange = { app.settings.setShowSeconds(it) },
            )
        }
    }

    // Drawn after the list so the dialog overlays it; dismissing clears renaming, which closes the
    // dialog without saving.
    renaming.value?.let { topic ->
        AlertDialog(
            onDismissRequest = { renaming.value = null },
            title = { Text(stringResource(R.string.dialog_rename_topic_title)) },
            text = {
                OutlinedTextField(
                    value = renameText.value,
                    onValueChange = { renameText.value = it },
                    label = { Text(stringResource(R.string.label_name)) },
                    singleLine = true,
                )
            },
            // The dialog stays open when the name is refused, so it can be corrected.
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // Passing the repository's result lets collectSettingsReport decide
                        // whether the closing lambda runs.
                        collectSettingsReport(context, app.repository.rename(topic.id, renameText.value)) {
                            renaming.value = null
                        }
                    }
                }) { Text(stringResource(R.string.action_save)) }
            },
            dismissButton = {
                TextButton(onClick = { renaming.value = null }) { Text(stringResource(R.string.action_cancel)) }
            },
        )
    }

    // Holds the tapped topic itself, so the delete targets its id even if the list reorders while
    // the dialog is open.
    deleting.value?.let { topic ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            title = { Text(stringResource(R.string.dialog_delete_topic_title)) },
            text = { Text(stringResource(R.string.dialog_delete_topic_message, topic.name, defaultNote?.name ?: "")) },
            confirmButton = {
                TextButton(onClick = {
                    deleting.value = null
                    scope.launch { app.repository.deleteTopic(topic.id) }
                }) { Text(stringResource(R.string.action_delete)) }
            },
            dismissButton = {
                TextButton(onClick = { deleting.value = null }) { Text(stringResource(R.string.action_cancel)) }
            },
        )
    }
}
