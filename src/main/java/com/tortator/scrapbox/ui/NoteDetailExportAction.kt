/*
 * Export path for a note's Markdown: the action filters rows through MarkdownExporter.exportable,
 * then either exports at once or, with clear-after-export on, hands the ids to NoteDetailScreen's
 * dialogs, which later call exportNote themselves. exportNote renders the rows, then copies them
 * with a count toast or opens a share.
 */
package com.tortator.scrapbox.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.tortator.scrapbox.R
import com.tortator.scrapbox.data.EntryEntity
import com.tortator.scrapbox.prefs.SettingsSnapshot
import com.tortator.scrapbox.util.MarkdownExporter

/**
 * Copies or shares the note's Markdown (AI summaries left out). With clear-after-export on it only
 * records the kind and the exported ids, so the pre-export dialog can offer to archive them.
 */
internal class NoteDetailExportAction(private val exportRows: List<EntryEntity>, private val context: Context, private val settings: State<SettingsSnapshot>, private val preExport: MutableState<ExportKind?>, private val noteName: String, private val pendingClear: MutableState<List<Long>>, private val kind: ExportKind = ExportKind.SHARE) : () -> Unit {
    override operator fun invoke() {
        val rows = MarkdownExporter.exportable(exportRows)
        // With nothing exportable the dialog is skipped even when clearing is on, and exportNote
        // runs with an empty row list.
        if (settings.value.clearAfterExport && rows.isNotEmpty()) {
            pendingClear.value = rows.map { it.id }
            // Setting preExport is what opens NoteDetailScreen's pre-export dialog; nothing is
            // exported yet.
            preExport.value = kind
        } else {
            exportNote(context, kind, noteName, rows, settings.value.showSeconds)
        }
    }
}

internal fun exportNote(context: Context, kind: ExportKind, noteName: String, rows: List<EntryEntity>, showSeconds: Boolean) {
    val md = MarkdownExporter.note(noteName, rows, showSeconds)
    when (kind) {
        ExportKind.COPY -> {
            copyToClipboard(context, noteName, md)
            // The toast counts exported rows, so three rows give a count of 3.
            toast(context, context.getString(R.string.toast_copied_count, rows.size))
        }
        ExportKind.SHARE -> shareText(context, noteName, md, noteName)
    }
}
