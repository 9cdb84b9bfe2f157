/*
 * Renders a Compose list item with a button that builds one Markdown export of all notes and
 * shares it, followed by a short description text. On click, a coroutine on the given scope reads
 * all entries and notes from the repository. It groups the entries that pass
 * MarkdownExporter.exportable by note id and formats them with the current showSeconds setting.
 */
package com.tortator.scrapbox.ui

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource

import com.tortator.scrapbox.R
import com.tortator.scrapbox.data.NotesRepository
import com.tortator.scrapbox.prefs.SettingsSnapshot
import com.tortator.scrapbox.util.MarkdownExporter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ExportAllItem(
    private val scope: CoroutineScope,
    private val repo: NotesRepository,
    private val context: Context,
    private val state: State<SettingsSnapshot>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        with(item) {
        OutlinedButton(
            onClick = {
                scope.launch {
                    val entriesByNote = MarkdownExporter.exportable(repo.allEntries())
                        .groupBy { it.noteId }
                    val notes = repo.notes()
                    // This map is empty when no entry passes exportable. In that case a toast is
                    // shown and nothing is shared, even if notes exist.
                    if (entriesByNote.isEmpty()) {
                        toast(context, context.getString(R.string.toast_no_content))
                    } else {
                    val now = System.currentTimeMillis()
                    // Every note is passed in repository order, paired with its entries or with an
                    // empty list when it has none; now is passed as the export time.
                    val md = MarkdownExporter.all(
                        notes.map { note -> note.name to (entriesByNote[note.id] ?: emptyList()) },
                        now,
                        state.value.showSeconds,
                    )
                    shareText(context, context.getString(R.string.export_share_title), md, "scrapbox-export")
                    }
                }
            },
        ) { Text(stringResource(R.string.action_export_all)) }
        Text(
            stringResource(R.string.export_all_desc),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    }
}
